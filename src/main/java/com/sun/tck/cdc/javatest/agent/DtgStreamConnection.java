/*
 * Provides a reliable byte stream between two hosts over UDP datagrams, as a harness Connection. A
 * connecting side resends a connect packet until a connect ack supplies the peer's connection
 * number and data length; an accepting side receives those values in its constructor. Incoming
 * datagrams reach takePacket, which routes them by the tag in byte 0 to the handshake code, the
 * input stream Inp or the output stream Outp. Transfer is stop-and-wait: Inp requests packet N
 * once it has moved packet N-1 into its read buffer, and Outp may send packet N only after that
 * request, resending until the packet is acked. The closed and peerClosed flags are shared by all
 * these paths, and a blocked thread is woken with notify on the connection, the input stream or
 * the output stream.
 */
package com.sun.tck.cdc.javatest.agent;

import com.sun.javatest.agent.Connection;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;

/**
 * One end of a datagram stream, tied to a slot in the factory's connection table and to a remote
 * address, port and connection number.
 */
class DtgStreamConnection implements DatagramConnConstants,
					     Connection {

    /**
     * Set only by close(); streams check it before each operation, and it is volatile because
     * packet-delivering and user threads both read it.
     */
    volatile boolean closed = false;
    /**
     * Set by connectionNAck, which runs on a connect NAck, on an empty data packet from the peer,
     * or during cleanup; every blocking loop returns once it is set.
     */
    volatile boolean peerClosed = false;
    /**
     * Set by connectionAck; only while it is true may connect() double resendTimeOut.
     */
    volatile boolean started = false;

    DatagramConnectionFactory dcf;
    DatagramSocket dts;

    InetAddress remoteAddr;
    int remotePort;
    /**
     * A remoteConnN of -1 means the handshake has not finished: connect() loops until it changes,
     * and takePacket drops data and NAck packets until then.
     */
    byte localConnN, remoteConnN = (byte) -1;
    /**
     * Copied into the header of every packet this connection sends, at scn_offset.
     */
    int serialConnN;

    /**
     * True while the connecting constructor holds the monitor through connect() and stream
     * creation, so connectionAck knows it must wait for the streams before returning.
     */
    boolean connect_waiting = false;

    /**
     * Only toString reads it: false for a connection that was opened here, true for one built from
     * a peer's request.
     */
    boolean isNew = true;

    Outp        outp;
    Inp     inp;

    Thread waitThread;

    //current values
    int datalen = maxdatalen;
    /**
     * Both sizes may be replaced by the peer's data length, which must happen before Outp and Inp
     * are built because they size their buffers from these values.
     */
    int packetlen = hdrlen + datalen;
    /**
     * Read only by connect(); the streams start each send from DEFAULT_RESEND_TIMEOUT instead.
     */
    int resendTimeOut = DEFAULT_RESEND_TIMEOUT;

    // largest payload of a UDP datagram, less the 15 byte header
    private static final int MAX_DATALEN = 65507 - hdrlen;

    /**
     * Accepts only lengths that fit a single datagram together with the header; both the connect
     * ack and the accepting constructor use it.
     */
    private static boolean isValidDataLength(int len) {
	return len > 0 && len <= MAX_DATALEN;
    }

    /**
     * Builds localPort:localConnN=>host:remotePort:remoteConnN, for example "5000:3=>host:6000:7";
     * getHostName may trigger a reverse lookup.
     */
    public String getName() {
	StringBuffer sb = new StringBuffer();

	sb.append(dts.getLocalPort()).append(':').append(localConnN);
	sb.append("=>").append(remoteAddr.getHostName()).append(':');
	sb.append(remotePort).append(':').append(remoteConnN);

	return sb.toString();
    }

    public String toString() {
	return getName() + (isNew? " new" : " old");
    }

    public InputStream getInputStream() {
	return inp;
    }

    public OutputStream getOutputStream() {
	return outp;
    }

    /**
     * A repeated close returns at once, and so does one on an already closed connection.
     */
    public void close() throws IOException {
	if (closed)
	    return;
	if (!peerClosed) {
	    dcf.traceln("!!! Connection: try close connection "+localConnN+" name:"+getName());
	    // A packet holding just the header is an empty data packet, which the peer's putData
	    // treats as close; sendData blocks until it is acked or the peer is seen closed.
	    outp.sendData(hdrlen); // to notify remote peer
	}
	// Once the factory slot is cleared, notify wakes a thread waiting on this monitor.
	synchronized(this) {
	    closed = true;
	    dcf.connections[localConnN] = null;
	    notify();
	    dcf.traceln("!!! Connection: connection "+localConnN+" name:"+getName()+" closed");
	}
    }

    public boolean isClosed() {
	return closed;
    }

    /**
     * Blocks until the connection is closed or the timeout expires.
     *
     * Data arriving on the input stream meanwhile is read and discarded.
     */
    public void waitUntilClosed(int timeout) throws InterruptedException {
	// Polls instead of blocking in read(), so the timeout holds even when no packet arrives.
	long deadline = System.currentTimeMillis() + timeout;

	try {
	    for(;;) {
		// After the peer closes, available() returns -1, so the loop goes on to read(), which
		// throws InterruptedIOException once the buffer is empty; the catch below turns that into
		// a normal return.
		if (inp.available() == 0) {
		    Thread.sleep(50);

		    if (System.currentTimeMillis() >= deadline) {
			return;
		    }

		    continue;
		}

		if (inp.read() == -1) {
		    return;
		}
	    }
	} catch(IOException ignored) {
	}
    }

    /**
     * Returns x multiplied by 2 to the power (y + 1).
     */
    int pow2(int x, int y) {
	// The loop runs y + 1 times, so pow2(500, 1) = 500 * 4 = 2000 and pow2(500, 3) = 8000.
	for (int i = 0; i <= y; i++)
	    x = x * 2;

	return x;
    }

    void traceln(String msg) { dcf.traceln(msg); }

    /**
     * Throws once this side has closed; each stream operation and each wake-up in a blocking loop
     * calls it.
     */
    void checkClosed() throws IOException {
	if (closed) throw new IOException("socket closed");
    }

    /**
     * Called right after cleanup(), which leaves closed true, so it turns an interrupted wait into
     * an IOException.
     */
    void checkInterrupted() throws IOException {
	if (closed) throw new IOException("Connection was interrupted. Test timed out ?");
    }

    /**
     * buf is the datagram's content; the tag in buf[0] picks the handler, and unknown tags are
     * only traced.
     */
    void takePacket(DatagramPacket dtg, byte[] buf) throws IOException {
	byte tag = buf[0];

	traceln("conn["+localConnN+"] takePacket: tag="+tag+" inp="+inp+" out="+outp);

	switch (tag) {
	case tagData:
		if (remoteConnN != -1)
			inp.putData(dtg, buf);
		break;
	case tagRequest:
	    outp.putRequest(dtg, buf);
	    break;
	case tagConnectAck:
	    connectionAck(buf);
	    break;
	case tagDataAck:
	    outp.dataAck(buf);
	    break;
	case tagRequestAck:
	    inp.requestAck(buf);
	    break;
	case tagConnectNAck:
		if (remoteConnN != -1)
			connectionNAck();
		break;
	default:
	    traceln("takePacket: unknown tag "+tag);
	}
    }

    /**
     * Wakes the handshake, receiveData, flush and sendData waits so each can notice peerClosed and
     * return.
     */
    void connectionNAck() {
	traceln("connectionNAck from:"+remoteConnN);
	synchronized(this) {
	    peerClosed = true;
	    notify();
	}
	if (inp != null)
	    synchronized(inp) {
		inp.notify();
	    }
	if (outp != null)
	    synchronized(outp) {
		outp.notify();
	    }
    }

    /**
     *  Send connect & try to get proposed remoteConnN.
     *
     * Message format:
     * connect: TAG_CONNECT, remoteN(byte), connectN(byte), serialN(int)
     * response: TAG_CONNECT_ACK, connectN(byte), remoteN(byte), serialN(int), dataLength(int)
     */
    void connect() throws IOException {
	// The connect packet is header only; buf[1] stays zero because the remote number is not known
	// yet.
	byte[] buf = new byte[hdrlen];
	DatagramPacket dpk = new DatagramPacket(buf, hdrlen, remoteAddr, remotePort);
	int resend_attempt=0; // digit that grows with each resend

	buf[0] = tagConnect;
	buf[2] = localConnN;
	DatagramConnectionFactory.putInt(serialConnN, buf, scn_offset);

	do {
	    traceln("trying connect to server from "+ localConnN +" timeout="+resendTimeOut);
	    // Doubles only after the first attempt, only once started is set, and only while the
	    // timeout is under MaxResendTimeOut.
	    if (started&&resend_attempt>0&&resendTimeOut<MaxResendTimeOut){
	        resendTimeOut*=2;
	        traceln("resend_attempt: "+resend_attempt+" set resendTimeout to: "+resendTimeOut);
	    }
	    dcf.send(dpk);
	    try {
		// Must run under the monitor, which the connecting constructor holds; wait releases it so
		// connectionAck can store remoteConnN and notify.
		wait(resendTimeOut);
	    } catch (InterruptedException ex) {}
	    if (peerClosed)
		throw new SocketException("connection refused:");
	    resend_attempt++;
	} while (remoteConnN == -1);
	traceln("connect(): remoteConnN="+remoteConnN);
    }

    synchronized void connectionAck(byte[] buf) {
	// An ack with a bad length is ignored, so connect() keeps resending.
	int len = DatagramConnectionFactory.getInt(buf, size_offset);
	if (!isValidDataLength(len)) {
	    traceln("connectionAck: invalid data length "+len);
	    return;
	}
	remoteConnN = buf[1];
	// Only the connecting side reaches here with no streams; an accepting side keeps the length
	// given to its constructor.
	if (outp == null) {
	    // streams are not created yet, so the buffer size may still change
	    datalen = len;
	    packetlen = hdrlen + datalen;
	    traceln("======= packet size adjusted to "+packetlen);
	}
	started=true;
	notify();
	traceln("connectionAck from:"+remoteConnN);

	// Keeps the packet-delivering thread here until the constructor has built the streams and
	// calls notify, so later data or requests never meet a null inp or outp.
	if (connect_waiting) {
	    try {
		wait();			// wait till out in connect();
	    }
	    catch (InterruptedException ex) {
		traceln("takePacket: Interrupted wait in connectionAck :"+ex);
	    }
	}

	traceln("connectionAck locked off:"+remoteConnN);
    }

    /**  Create connection; check and establish connection parameters on both sides. */
    DtgStreamConnection(DatagramConnectionFactory dcf,
			InetAddress addr, int port)
	 throws SocketException, IOException {

	this.dcf = dcf;
	this.dts = dcf.dts;
	// Called before the handshake because the connect packet carries localConnN.
	dcf.findAvailableConnN(this);
	this.remoteAddr = addr;
	this.remotePort = port;

	// Each outgoing connection gets a fresh serial number from the factory.
	this.serialConnN = DatagramConnectionFactory.incSerialConnN();
	isNew = false;

	// The monitor is held across connect() and stream creation so the wait in connect() and the
	// wait in connectionAck can hand control back and forth.
	synchronized(this) {
	    connect_waiting = true;
	    connect();
	    // Streams are built after the handshake so their buffers use the agreed length and their
	    // headers carry the real remoteConnN.
	    this.outp = new Outp();
	    this.inp = new Inp();
	    notify();
	    connect_waiting = false;
	}

	traceln("DtgStreamConnection/C: addr="+addr+":"+port+":"+remoteConnN);
    }


    DtgStreamConnection(DatagramConnectionFactory dcf,
			InetAddress addr, int port,
			byte remoteN, int serialN, int datalen_)
	 throws SocketException {
	// Checked before a connection number is taken, so a bad request claims no slot.
	if (!isValidDataLength(datalen_))
	    throw new SocketException("invalid data length: "+datalen_);
	this.dcf = dcf;
	this.dts = dcf.dts;
	dcf.findAvailableConnN(this);
	this.remoteAddr = addr;
	this.remotePort = port;
	this.remoteConnN = remoteN;
	this.serialConnN = serialN;
	this.isNew = true;
	this.datalen = datalen_;
	this.packetlen = hdrlen + datalen;

	traceln("======= packetlen adjusted to "+packetlen);

	this.outp = new Outp();
	this.inp = new Inp();

	traceln("DtgStreamConnection/S: addr="+addr+":"+port+":"+remoteConnN);
    }


    /**
     * Tells the peer this connection is gone by sending a connect NAck that carries the remote
     * number in buf[2], then shuts down locally.
     */
    void cleanup() {
	byte[] buf = new byte[hdrlen];
	buf[2] = remoteConnN;
	DatagramPacket dpk = new DatagramPacket(buf, hdrlen, remoteAddr, remotePort);

	DatagramConnectionFactory.putInt(serialConnN, buf, scn_offset);
	dcf.sendConnectNAck(dpk, buf);
	// Setting peerClosed first makes close() skip the empty data packet, which could otherwise
	// block waiting for an ack.
	connectionNAck();
	try {
	    close();
	} catch (IOException ex) {
	    traceln("IOException in connection:cleanup(): remoteConnN="+remoteConnN+" "+ex);
	}
        traceln("connection:cleanup(): remoteConnN="+remoteConnN);
    }

    /**
     * Output stream that gathers bytes after a fixed header and sends one packet per flush or
     * whenever the buffer fills.
     */
    class Outp extends OutputStream {

        /**
         * Header bytes fill the front of buf, so bytecount starts at hdrlen and data never
         * overwrites them.
         */
        byte[] buf;
        int bytecount;
        DatagramPacket dpk;
        /**
         * packetNum is the number of the next packet to send; requestedPacketNum is the highest
         * number the peer has asked for.
         */
        int packetNum;
        int requestedPacketNum;
        boolean acknowledged;

        // write to buf
        public void write(int b) throws IOException {
	    if (closed)
		throw new IOException("socket closed");
            buf[bytecount] = (byte)b;
            bytecount++;
            if (bytecount == packetlen) {
                flush();
            }
        }

        /**
         * Copies in chunks that fill the packet; for example with a datalen of 100 and an empty
         * buffer, writing 110 bytes sends one full packet and leaves 10 bytes buffered.
         */
        public void write(byte[] b, int off, int len) throws IOException {
            if (b == null) {
                throw new NullPointerException();
            }
            if ((off < 0) || (off > b.length) ||
                (len < 0) ||
                ((off + len) > b.length) || ((off + len) < 0)) {
                throw new IndexOutOfBoundsException();
            }
	    checkClosed();
            while(len > 0) {
                int quant = packetlen - bytecount;
                if (quant > len) quant = len;
                System.arraycopy(b, off, buf, bytecount, quant);
                len -= quant; off += quant;
                bytecount += quant;
                if (bytecount == packetlen) {
                    flush();
                }
            }
        }

        public void close() throws IOException {
	    DtgStreamConnection.this.close();
        }

        /**
         * While the peer is closed, buffered data is discarded and the flush succeeds.
         */
        public synchronized void flush() throws IOException {
	    checkClosed();
	    if (bytecount == hdrlen) { // nothing to write
		return;
	    }
	    if (peerClosed) { // notify socket closed and nothing to write; the data is dropped
		bytecount = hdrlen;
		return;
	    }
	    // Compared by subtraction so the test survives int wraparound; both counters start at 0,
	    // so packet 0 goes out before any request.
	    while ((requestedPacketNum - packetNum) < 0) {
		try {
		    wait();
		} catch (InterruptedException ex) {
		    traceln("Output:flush interrupted - cleanup!");
		    cleanup();
		    checkInterrupted();
		}
		checkClosed();
		if (peerClosed) {
		    bytecount = hdrlen;
		    return;
		}
	    }
	    // Returns only after the packet is acked, the peer closes, or an exception is thrown.
	    sendData(bytecount);
	    bytecount = hdrlen;
	    packetNum++;
        }

        //init
        Outp() {
            // Buffer, header and datagram are set once per stream; each send changes only the
            // packet number and the length.
            buf = new byte[packetlen];
            bytecount = hdrlen;
            dpk = new DatagramPacket(buf, packetlen, remoteAddr, remotePort);
            packetNum = 0;
            requestedPacketNum = 0;

            buf[0] = tagData;
            buf[1] = remoteConnN;
            buf[2] = localConnN;
            DatagramConnectionFactory.putInt(serialConnN, buf, scn_offset);
            traceln("=== output stream buffer length: "+buf.length);
        }


        //send current packet; block until current packet arrived & acknowledged
        protected synchronized void sendData(int length) throws IOException {

	    int resend_attempt=0; // digit that grows with each resend
			int rtout=DEFAULT_RESEND_TIMEOUT;

            acknowledged = false;
            DatagramConnectionFactory.putInt(packetNum, buf, msgnum_offset);
            dpk.setLength(length);
            do {
		traceln("resend Data from:"+buf[2]+" tag="+buf[0]+" length="+dpk.getLength()+
		    " packetNum="+DatagramConnectionFactory.getInt(buf, msgnum_offset)+
		    " to:"+dpk.getAddress()+":"+dpk.getPort()+":"+buf[1]);
		if (resend_attempt>0&&rtout<MaxResendTimeOut){
	            rtout=pow2(DEFAULT_RESEND_TIMEOUT,resend_attempt);
		}
				if (resend_attempt>0)
		            traceln("resend_attempt: "+resend_attempt+" set resendTimeout to: "+rtout);
                dcf.send(dpk);
                try {
                    // Wakes other threads waiting on this stream's monitor before wait releases
                    // it.
                    notifyAll();
                    wait(rtout);
                } catch (InterruptedException ex){
		     traceln("Output:flush interrupted - cleanup!");
		     cleanup();
		     checkInterrupted();
                }
                // data is notified if we want close
		checkClosed();
		if (peerClosed) {
		    // notify socket closed
		    return;
		}
				resend_attempt++;
	    } while (!acknowledged);
        }

        /**
         * A late ack for an earlier packet, such as one that answers a resend, is ignored so it
         * cannot acknowledge the current one.
         */
        synchronized void dataAck(byte[] buf) {
            if (DatagramConnectionFactory.getInt(buf, msgnum_offset) != packetNum) {
                return;                         //ack for another packet
            }
            acknowledged = true;
            notifyAll();
        }

        /**
         * The peer asks for packet n; the reply reuses the received datagram and buffer, so it
         * goes back to the sender as a header-only request ack.
         */
        synchronized void putRequest(DatagramPacket dtg, byte[] buf) throws IOException{
	    int n = DatagramConnectionFactory.getInt(buf, msgnum_offset);
	    if (closed) {
		dcf.sendConnectNAck(dtg,buf);
		return;
	    }

            // Moves forward only, using a wraparound-safe comparison, so an old or duplicate
            // request cannot lower the limit.
            if ((requestedPacketNum - n) < 0) {
                requestedPacketNum = n;
            }
            buf[0] = tagRequestAck;
            dtg.setLength(hdrlen);
            // A lost reply needs no retry here, because the requester resends until it sees the
            // ack.
            try{
                dcf.send(dtg);
            } catch (IOException ex) {
                //lost; will repeat
	    }
	    notifyAll();
        }

    }



    /**
     * Manages input buffer.
     */
    class Inp extends InputStream {

        volatile byte[] inbuf, nextBuf;
        volatile int inbufLength, nextBufLength;
        volatile int bytecount;

        byte[] buf;
        DatagramPacket dpk;
        /**
         * Counts packets moved into inbuf, and is also the number of the next packet expected in
         * nextBuf and the number put in each request.
         */
        int packetsRecvd;
        boolean acknowledged;

	public int read() throws IOException {
	    if (closed)
		throw new IOException("socket closed");
            // An exhausted buffer pulls in the next packet, blocking until one arrives or the peer
            // closes.
            if (inbufLength == 0) {
                receiveData();
		// the last payload that the peer sent before closing is still read
		if (peerClosed && inbufLength == 0)
				throw new InterruptedIOException("socket closed");
	    }
	    if (inbuf.length == 0) {
                 return -1;
	    }
	    // Masking maps the signed byte to 0 through 255, so -1 stays free for end of stream.
	    byte b = inbuf[bytecount++];
            if (bytecount == inbufLength)
                inbufLength = 0;
            return b & 0xFF;
        }

        /**
         * Only the first byte may block; the rest is taken from what is already buffered, so
         * asking for 100 bytes with 30 more buffered after the first returns 31.
         */
        public int read(byte[] b, int off, int len) throws IOException {
            if (b == null) {
                throw new NullPointerException();
            }
            if ((off < 0) || (off > b.length) ||
                (len < 0) || ((off + len) > b.length) || ((off + len) < 0))
             {
                throw new IndexOutOfBoundsException();
            }
            if (len == 0)
                return 0;

            int i = read();             //always (i>=0) or (-1);
            if (i == -1) {
                return -1;
	    }
            b[off++] = (byte)i;
            len--;
            // When available() returns -1 for a closed peer, the call returns just the first byte.
            int qua = available();      // -1 once the peer closed

	    if (len > qua) len = qua;
            if (len <= 0) {
                return 1;
	    }

	    System.arraycopy(inbuf, bytecount, b, off, len);
            bytecount += len;
            if (bytecount == inbufLength)
                inbufLength = 0;
            return 1+len;
        }

        /**
         * Returns -1 once the peer has closed, even if unread bytes remain.
         */
        synchronized public int available() throws IOException {
            if (peerClosed)
                return -1;      // Peer was closed, but not notified to me
            if (inbufLength == 0)
                return 0;
            return inbufLength - bytecount;
        }

        public void close() throws IOException {
	    DtgStreamConnection.this.close();
        }

        
        /**
         * Both buffers hold one payload; the request header is built once, and only its packet
         * number changes.
         */
        Inp() {
            inbuf = new byte[DtgStreamConnection.this.datalen];
            nextBuf = new byte[DtgStreamConnection.this.datalen];
            inbufLength = 0;
            nextBufLength = 0;

            buf = new byte[hdrlen];
            dpk = new DatagramPacket(buf, hdrlen, remoteAddr, remotePort);
            packetsRecvd = 0;

            buf[0] = tagRequest;
            buf[1] = remoteConnN;
            buf[2] = localConnN;
            DatagramConnectionFactory.putInt(serialConnN, buf, scn_offset);
            traceln("====Input buffer size: "+inbuf.length);
        }


	/**
	 * Blocks until putData fills nextBuf, swaps the buffers, then requests the next packet and
	 * resends the request until requestAck confirms it.
	 */
	synchronized void receiveData() throws IOException {
	    while (nextBufLength == 0) {
		if (peerClosed)
		    return;
		try {
		    wait();
		} catch (InterruptedException ex) {
		    traceln("Input:receiveData interrupted - cleanup!");
		    cleanup();
		    checkInterrupted();
		}
		checkClosed();
	    }
            packetsRecvd++;
            // Swapping instead of copying frees nextBuf at once for the following packet.
            byte[] b = inbuf;
            inbuf = nextBuf;
            inbufLength = nextBufLength;
            nextBuf = b;
            nextBufLength = 0;
            bytecount = 0;

	    int resend_attempt=0; // digit that grows with each resend
			int rtout=DEFAULT_RESEND_TIMEOUT;

            acknowledged = false;
            
            DatagramConnectionFactory.putInt(packetsRecvd, buf, msgnum_offset);
            do {
				// Backs off the same way sendData does.
				if (resend_attempt>0&&rtout<MaxResendTimeOut){
		            rtout=pow2(DEFAULT_RESEND_TIMEOUT,resend_attempt);
				}
				if (resend_attempt>0)
		            traceln("resend_attempt: "+resend_attempt+" set resendTimeout to: "+rtout);
				
                dcf.send(dpk);
                try {
		    wait(rtout);
                } catch (InterruptedException ex){
		    traceln("receiveData: InterruptedException e - cleanup!");
		    cleanup();
		    checkInterrupted();
                }
		checkClosed();
		if (peerClosed) {
		    // notify socket closed
		    return;
		}
		resend_attempt++;
	    } while (!acknowledged);
        }


        //does ack; putData can be dup
        void putData(DatagramPacket dtg, byte[] buf) throws IOException {

	    int packetNum = DatagramConnectionFactory.getInt(buf, msgnum_offset);
	    int length = dtg.getLength() - hdrlen;

	    traceln("putData: received msg_num="+packetNum+" length:"+length);

	    // A payload larger than nextBuf is dropped without an ack.
	    if (length < 0 || length > nextBuf.length) {
		traceln("putData: invalid length "+length);
		return;
	    }

	    if (length==0) {
		// an empty data packet is sent by close(): acknowledge it
		// and treat the peer as closed
		buf[0]=tagDataAck;
		try {
		    dcf.send(dtg);
		} catch (IOException ex){}
		connectionNAck(); // close socket
		return;
	    }
	    synchronized (this) {
		if (closed) {
		    dcf.sendConnectNAck(dtg, buf);
		    return;
		}

					// While nextBuf still holds an unread packet, nothing is acked, so the sender
					// resends later.
					if (nextBufLength == 0) {           //otherwise dup packet

						buf[0] = tagDataAck;
						try {
							dcf.send(dtg);
						} catch (IOException ex){}

						// A duplicate is acked again so the sender stops resending, but only the
						// expected number is stored.
						if (packetNum == packetsRecvd) {            //otherwise dup packet
							nextBufLength = length;
							System.arraycopy(buf, hdrlen, nextBuf, 0, length);
							notifyAll();
						}

					}
            }
        }

        /**
         * Only an ack for the latest request ends the resend loop in receiveData.
         */
        synchronized void requestAck(byte[] buf) {
            int n = DatagramConnectionFactory.getInt(buf, msgnum_offset);
            traceln("requestAck: msg_num:"+n+"; packetNum:"+packetsRecvd);
            if (n==packetsRecvd) {
                acknowledged = true;
                notifyAll();	//wakeups main perheps blocked in read() 
            } else  
                traceln("   requestAck: WRONG msg_num:"+n+"; packetNum:"+packetsRecvd);
        }
    }
}
