package org.mockserver.grpc;

/**
 * The gRPC service descriptors that the server knows; handed to the gRPC writers.
 */
public class GrpcProtoDescriptorStore {
}
