package com.ibm.jsse2;

/*
 * The TLS alerts that the handshake pieces send, with their ids and RFC descriptions.
 */
enum AlertType {
    /**
     * The ids are TLS alert description codes; all fit in a signed byte, the largest being 112.
     */
    UNEXPECTED_MESSAGE((byte) 10, "unexpected_message"),
    HANDSHAKE_FAILURE((byte) 40, "handshake_failure"),
    ILLEGAL_PARAMETER((byte) 47, "illegal_parameter"),
    UNSUPPORTED_EXTENSION((byte) 110, "unsupported_extension"),
    UNRECOGNIZED_NAME((byte) 112, "unrecognized_name");

    final byte id;
    final String description;

    AlertType(byte id, String description) {
        this.id = id;
        this.description = description;
    }
}
