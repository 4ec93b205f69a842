package com.sun.tck.cdc.javatest.agent;

/**
 * Retry limits, packet tags and header layout shared by the datagram connection classes.
 */
interface DatagramConnConstants {
    // CONSTANTS
    //Career - exception limit value
    public static final int IOExceptionLimit = 100;

    //Resend - max timeot in milliseconds
    public static final int MaxResendTimeOut = 50000;

    //Resend - default start timeot in milliseconds
    public static final int DEFAULT_RESEND_TIMEOUT = 500;

    //Resend - max number of resend before errorCode is reporting
    public static final int MAX_RESEND_COUNT = 15;

    //tag - means connect
    public static final byte tagConnect = (byte) 0x01;

    //tag - means data
    public static final byte tagData = (byte) 0x02;

    //tag - means request
    public static final byte tagRequest = (byte) 0x03;

    //means that packet is ack packet
    public static final byte ack = (byte) 0x10;

    //means that packet is nack packet
    public static final byte nack = (byte) 0x20;

    //tag - connect ack
    public static final byte tagConnectAck = (byte) (0x11);

    //tag - connect nack
    public static final byte tagConnectNAck = (byte) (0x21);

    //ack for data
    public static final byte tagDataAck = (byte) (0x12);

    //ack for request
    public static final byte tagRequestAck = (byte) (0x13);

    //tag offset
    public static final int tag_offset = 0;

    //SCN conTo offset
    public static final int conTo_offset = tag_offset + 1;

    //SCN conFrom offset
    public static final int conFrom_offset = conTo_offset + 1;

    //SCN offset
    public static final int scn_offset = conFrom_offset + 1;

    //buffer length offset
    public static final int size_offset = scn_offset + 4;

    //msg number offset
    public static final int msgnum_offset = size_offset + 4;

    // HEADER LENGTH
    public static final int hdrlen = msgnum_offset + 4;

    //Max datagram packet length 1400
    public static final int maxdatalen = 1400;

    // FULL BUFFER
    public static final int fullbuflen = hdrlen + maxdatalen;
}
