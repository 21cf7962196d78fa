// Stand-in for Amazon S3: npm's @20minutes/s3rver on localhost:4569, path-style, keeping its
// objects in the folder given as the first argument, with the bucket edm-bucket created.
const S3rver = require('@20minutes/s3rver')

new S3rver({
  address: 'localhost',
  port: 4569,
  silent: true,
  directory: process.argv[2],
  configureBuckets: [{ name: 'edm-bucket' }],
}).run()
