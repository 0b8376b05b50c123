package hydraulic.conveyor.config.views

/**
 * Host suffix of an S3 bucket address.
 */
const val S3_SUFFIX = ".s3.amazonaws.com"
