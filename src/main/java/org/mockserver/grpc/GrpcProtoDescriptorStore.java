package org.mockserver.grpc;

/**
 * The gRPC descriptors the server knows.
 */
public class GrpcProtoDescriptorStore {
}
