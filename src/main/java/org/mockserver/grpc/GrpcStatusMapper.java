/*
 * Turns an HTTP status from a mock or generated response into the gRPC status that a gRPC writer
 * puts in its grpc-status trailer.
 */
package org.mockserver.grpc;

/**
 * Maps HTTP statuses to gRPC status codes, as gRPC's own HTTP mapping gives them.
 */
public final class GrpcStatusMapper {

    /**
     * Each constant's number is the wire value written as grpc-status.
     */
    public enum GrpcStatusCode {
        OK(0), UNKNOWN(2), DEADLINE_EXCEEDED(4), PERMISSION_DENIED(7), UNIMPLEMENTED(12), INTERNAL(13), UNAVAILABLE(14),
        UNAUTHENTICATED(16);

        private final int value;

        GrpcStatusCode(int value) {
            this.value = value;
        }

        public int value() {
            return value;
        }
    }

    /**
     * Unlisted statuses fall to UNKNOWN, so 500 gives 2, while 404 gives UNIMPLEMENTED, 12.
     */
    public static GrpcStatusCode fromHttpStatus(int httpStatus) {
        return switch (httpStatus) {
            case 200 -> GrpcStatusCode.OK;
            case 400 -> GrpcStatusCode.INTERNAL;
            case 401 -> GrpcStatusCode.UNAUTHENTICATED;
            case 403 -> GrpcStatusCode.PERMISSION_DENIED;
            case 404 -> GrpcStatusCode.UNIMPLEMENTED;
            case 429, 502, 503, 504 -> GrpcStatusCode.UNAVAILABLE;
            default -> GrpcStatusCode.UNKNOWN;
        };
    }
}
