/*
 * Uploads one local file to an S3 bucket. The access key, secret key, region, bucket and directory
 * come from PlatformDBUtil.getParam for the platform id that platform.properties names, with
 * element 0 skipped. The client either targets the region or, when s3.endpoint is set, that
 * endpoint with path-style access.
 */
package com.edm.internal;

import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.client.builder.AwsClientBuilder.EndpointConfiguration;
import com.amazonaws.services.s3.AmazonS3ClientBuilder;

import java.io.File;

import main.edm.util.MetaDBUtil;
import main.edm.util.PlatformDBUtil;

/**
 * Puts files into the S3 bucket of the AWS platform that platform.properties names.
 */

public class DownloadFromS3 {

	public void uploadToS3(String fileName, String filePath, int task_id, int attempt_no, int step_no) throws Exception {
		// access_key, secret_key, region, bucket, directory
		String[] aws = PlatformDBUtil.getParam(task_id, attempt_no, step_no, Integer.parseInt(MetaDBUtil.getProperty("aws.platform.id")), 9999);
		AmazonS3ClientBuilder builder = AmazonS3ClientBuilder.standard()
				.withCredentials(new AWSStaticCredentialsProvider(new BasicAWSCredentials(aws[1], aws[2])));
		String endpoint = MetaDBUtil.getProperty("s3.endpoint");
		// An empty s3.endpoint means the region's standard endpoint; any other value is used as
		// is, e.g. a local server on port 4569, where path-style URLs such as
		// /edm-bucket/scripts/t201.sh are needed.
		if (endpoint.isEmpty()) {
			builder.withRegion(aws[3]);
		} else {
			builder.withEndpointConfiguration(new EndpointConfiguration(endpoint, aws[3])).withPathStyleAccessEnabled(true);
		}
		// The object key is directory plus "/" plus fileName, e.g. directory scripts and t201.sh
		// give scripts/t201.sh in the bucket.
		builder.build().putObject(aws[4], aws[5] + "/" + fileName, new File(filePath));
	}
}
