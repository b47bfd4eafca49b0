/*
 * Stand-in for libiconv.so, which BarcodeReaderFragment loads for the zbar barcode reader. The
 * zbar stand-in decodes in Java, so nothing calls into this library: it is empty and only has
 * to load.
 */
