/*
 * Runs the harness side's UDP transport for agent connections: one daemon dispatcher thread reads
 * every datagram from a shared socket and routes it by its first byte. Connect requests are
 * matched against existing slots or become new DtgStreamConnection objects held in a fixed table
 * of at most 127 slots. Other packets go to the connection named by the slot byte and serial
 * number they carry, and unknown non-reply packets get a negative acknowledgement.
 * getAvailableConnection blocks until connectionRequest makes a connection and calls notifyAll,
 * both synchronized on the factory. A static instance made by access() is shared until close() or
 * finishedTesting() clears it.
 */
package com.sun.tck.cdc.javatest.agent;

import com.sun.javatest.Harness;
import com.sun.javatest.agent.Agent;
import com.sun.javatest.agent.Connection;
import com.sun.javatest.agent.ConnectionFactory;

import java.io.IOException;
import java.io.PrintStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.security.AccessController;
import java.security.PrivilegedAction;

public class DatagramConnectionFactory implements DatagramConnConstants, Runnable, ConnectionFactory {
    PrintStream err = System.err;
    Thread dispatcher;
    int maxConn;
    volatile boolean factoryClosed = false;
    DtgStreamConnection connections[];

    /**
     * Starts at a clock-dependent value; getConnection refuses packets whose serial does not match
     * the slot's connection, so a stale packet aimed at a reused slot is not delivered.
     */
    static int globSerialConnN = (int) System.currentTimeMillis();
    /**
     * Slot last handed out by findAvailableConnN; both slot searches in this class start from it.
     */
    byte lastConnN = 0;
    private static DatagramConnectionFactory factory;
    private static HObsrvr observer;

    public void run() {
      traceln("Factory run started");
        // The buffer holds the largest UDP datagram, so that no packet of any data length is cut.
        byte data[] = new byte[65507];
        DatagramPacket dpk = new DatagramPacket(data, 65507);
        DtgStreamConnection conn;
        while (true)
        {
            try {
                // receive() shrinks the packet length to the datagram it got, so the length is
                // reset before each read or a longer datagram after a short one would be
                // truncated.
                dpk.setLength(65507);
                receive(dpk);
                byte tag = data[0];
                traceln("dispatcher received: " + tag);
                // tag 1 is a connection request
                if (tag == tagConnect) {
                    traceln("before connectionRequest");
                    connectionRequest(dpk);
                } else {
                    traceln("before getConnection");
                    // For any other tag, the slot number and serial carried in the packet pick the
                    // target connection.
                    conn = getConnection(data);
                    if (conn != null) {
                        traceln("before takePacket");
                        conn.takePacket(dpk, data);
                    } else {
                        // Replies for an unknown connection are dropped silently; only requests
                        // are answered with a NAck.
                        if (!isReply(tag)) {
                            traceln("conn[" + conn + "]=null!");
                            sendConnectNAck(dpk, data);
                        }
                    }
                }
            } catch(ThreadDeath e) {
                traceln("dispatcher: ThreadDeath!");
                throw e;
            } catch(Throwable tae) {
                // Closing the socket in finishedTesting makes receive throw; with factoryClosed
                // set that is the normal way out of the loop, while any other failure closes the
                // whole factory.
                if (factoryClosed) break;
	        else {
                    err.println("dispatcher: "+tae);
                    tae.printStackTrace(err);
                    close();
                    break;
	        }
            }
        }
    }
    public void close() {
        // with its dispatcher gone the factory is closed: the socket first, since no ack can end a
        // connection's close any more, and a later access() makes a new shared factory
        dts.close();
        if (factory == this) factory = null;
        for (int i = 0; i < connections.length; i++) {
            try {
                connections[i].close();
            } catch (Exception ee) {
            }
        }
    }
    /**
     * Number of getAvailableConnection callers not yet served; connectionRequest ignores connect
     * packets while it is zero and decrements it for each connection made.
     */
    byte connectionNeeded = 0;
    public synchronized Connection getAvailableConnection()
        throws InterruptedException
    {
        // Counted before scanning, so a request arriving while this caller waits is accepted.
        connectionNeeded++;
        int start = connections.length;
        DtgStreamConnection c = null;
        while (true) {
            for (int i = 0; i < start; i++) {
                if ((c = connections[i]) == null) continue;
                if (c.isNew) {
                    // isNew is cleared when the connection is handed out
                    // to distinguish new connections from recycled ones
                    c.isNew = false;
                    return c;
                }
            }
            traceln("getAvailableConnection: wait for connection");
            // wait() releases the lock so connectionRequest can run; its notifyAll wakes this loop
            // to rescan the table.
            wait();
        }
    }

    public static void setHarness(Harness harness) {
      // Only the first harness is observed and later calls are ignored; access() hands the
      // observer each new factory.
      if (observer != null) return;
      observer = new HObsrvr(harness);
    }

    protected void startingTestRun() {
        traceln("Factory: startingTestRun !!!");
        factoryClosed = false;
    }
    protected synchronized void finishedTesting() {
        // Slots are cleaned up first, and factoryClosed is set before the socket closes so the
        // dispatcher treats the resulting receive failure as a normal exit.
        cleanupConnections();
        factoryClosed = true;
        traceln("Factory: finishedTesting !!!");
        dts.close();
        // the socket frees its port only when the dispatcher leaves receive(), so that a new
        // factory can open the same port at once
        try { dispatcher.join(1000); } catch (InterruptedException e) { }

        factory = null;
    }

    private void cleanupConnections() {
        // An empty slot throws a NullPointerException here, which the catch swallows, so the loop
        // passes over it.
        for (int i = 0; i < connections.length; i++) {
            try {
                traceln(" try cleanup connection " +
                    connections[i].getName());
                connections[i].cleanup();
                traceln(" connection " +
                    connections[i].getName() + " cleanup successfully");
            } catch (Exception e) {
            }
        }
    }

    public DatagramConnectionFactory(int localport, int maxConn, int datalen)
        throws SocketException {
        this(localport, maxConn);
        this.datalen = datalen;
        traceln("datalen is set to "+datalen+" by command");
    }
    public DatagramConnectionFactory(int localport, int maxConn)
        throws SocketException {
        // Slot numbers are stored and sent as single bytes, which limits the table size.
        if (maxConn > 127)
            throw new SocketException("maxConn argument is greater than 127");
        this.maxConn = maxConn;
        localPort = localport;
        // A negative port lets the system pick any free port.
        regenerateDTS();
        connections = new DtgStreamConnection[maxConn];

        dispatcher = new Thread(this);
        // As a daemon the dispatcher does not keep the JVM alive.
        dispatcher.setDaemon(true);
        dispatcher.start();

        factoryClosed = false;
        traceln("DatagramConnectionFactory(): locaddr="+
                dts.getLocalAddress()+":"+dts.getLocalPort());
    }
    public DatagramConnectionFactory(int maxConn)
        throws SocketException {
        this(-1, maxConn);
    }

    public Connection newConnection(InetAddress clientAddr,int port) throws IOException {
         return new DtgStreamConnection(this, clientAddr, port);
    }

    public Connection nextConnection() throws ConnectionFactory.Fault {
        try {
            // a factory with no remote address listens: it hands out what a harness opens to it
            if (remoteAddr == null)
                return getAvailableConnection();
            return new DtgStreamConnection(this, remoteAddr, remotePort);
        } catch (InterruptedException e) {
            throw new ConnectionFactory.Fault(e, true);
        } catch (IOException e) {
            throw new ConnectionFactory.Fault(e, false);
        }
    }

    public DatagramConnectionFactory(String hostname, int port, int maxConn)
        throws SocketException, UnknownHostException {
        // The local socket takes any free port; storing the remote address makes nextConnection
        // dial out instead of waiting for requests.
        this(-1, maxConn);
      remoteAddr = InetAddress.getByName(hostname);
      remotePort = port;
    }
    private InetAddress remoteAddr;
    private int remotePort = -1;

    public static synchronized DatagramConnectionFactory access(int localport, int maxConn, int datalen)
        throws SocketException {
        // Only the first call's port, maxConn and datalen are used; later calls return the same
        // factory.
        if (factory == null) {
            factory = new DatagramConnectionFactory(localport, maxConn, datalen);
            factory.traceln("access: create DatagramConnectionFactory");
            if (observer != null) {
      	       observer.setFactory(factory);
                       factory.traceln("access: install harness observer");
      	    }
        } else {
            // A closed socket reports port -1; the existing factory then rebinds to the new
            // localport but keeps its slot table.
            if (factory.dts.getLocalPort() == -1) {
                factory.traceln("access: dts.getPort()="+factory.dts.getLocalPort()+
                                " localaddr="+factory.dts.getLocalAddress());
                factory.localPort = localport;
                factory.regenerateDTS();
            }
        }
        return factory;
    }

    InetAddress localAddr;
    int localPort;
    DatagramSocket dts;

    void regenerateDTS() throws SocketException {
        traceln("regenerateDTS");
        // Closing the old socket first frees its port, so reopening on the same fixed port does
        // not fail.
        if (dts != null) dts.close ();
        dts = (localPort < 0)
          ? new DatagramSocket()
          : new DatagramSocket(localPort);
    }

    void send(final DatagramPacket _dpk) throws IOException{
        // Runs the send with the factory's own permissions, so calls from less-privileged code can
        // still use the socket. Failures are retried: with IOExceptionLimit of 2 the third failure
        // ends the loop, IOExceptionLimit + 1 attempts in all, and the last IOException is thrown
        // to the caller.
        IOException ioe = (IOException)AccessController.doPrivileged(new PrivilegedAction() {
              public Object run() {
                  int count = 0;
                  Throwable e = null;
                  traceln("send:"+_dpk.getData()[0]);
	          while (true) {
	             try {
	                 dts.send(_dpk);
	                 return null;
	             } catch (IOException ioe) {
	                 e = ioe;
	             } catch (SecurityException se) {
	                 e = se;
	             }
                     if (count++ == IOExceptionLimit) {
	                 return e;
	             }
	          }
	     }
	});
        if (ioe != null) throw ioe;
    }

    void receive(final DatagramPacket _dpk) throws IOException {
        // Same retry scheme as send; a read that keeps failing throws its last IOException, which
        // the dispatcher treats as the end of the factory unless factoryClosed is set.
        IOException ioe = (IOException)AccessController.doPrivileged(new PrivilegedAction() {
                                                                         public Object run() {
	 int count = 0;
	 Throwable e = null;
	 while (true) {
	     try {
	         dts.receive(_dpk);
	         return null;
	     } catch (IOException ioe) {
	         e = ioe;
	     } catch (SecurityException se) {
	         e = se;
	     }
	     if (count++ == IOExceptionLimit) {
	         return e;
	     }
	 }
    }
        });
        if (ioe != null) throw ioe;
    }

    void traceln(String s) {
        if (Agent.tracing) err.println(s);
    }
    void printStack() {
        Throwable t = new Throwable();
        t.fillInStackTrace();
        t.printStackTrace(err);
    }

    /**
     * Writes n big-endian into four bytes: 0x01020304 at off gives 1, 2, 3, 4 in dst[off] to
     * dst[off+3].
     */
    static void putInt(int n, byte[] dst, int off) {
        for (int i = off + 3; i >= off; i--) {
            dst[i] = (byte) n;
            n >>= 8;
        }
    }

    /**
     * Reads the four bytes back in the same big-endian order; the 0xFF mask keeps a negative byte
     * such as 0xFF from sign-extending into the higher bits.
     */
    static int getInt(byte[] src, int off) {
        int n = 0;
        for (int i = off; i < off + 4; i++) {
            n = (n << 8) + (src[i] & 0xFF);
        }
        return n;
    }
    /**
     * Replies have a nonzero high nibble: tag 0x21 shifts to 2, a reply, while 0x01 shifts to 0, a
     * request. Negative tags shift to a negative value and also count as replies.
     */
    boolean isReply(byte tag) {
        return (tag >> 4) != 0;
    }

    /**
     * Synchronized on the class, so serials stay distinct across factory instances.
     */
    static synchronized int incSerialConnN() {
        return globSerialConnN++;
    }
    /**
     * Claims the next free slot round-robin after lastConnN: with maxConn 3 and lastConnN 0 it
     * tries 1, 2, then 0, and throws once it is back at lastConnN with no free slot. The slot
     * becomes the connection's localConnN.
     */
    synchronized void findAvailableConnN(DtgStreamConnection conn)
        throws SocketException
    {
        traceln("findAvailableConnN 1");
        byte i = lastConnN;
        do {
            i = (byte)((i + 1) % maxConn);
            if (connections[i] == null) {
                lastConnN = i;
                connections[i] = conn;
                conn.localConnN = i;
                traceln("findAvailableConnN 2:"+i);
                return;
            }
        } while (i != lastConnN);
        throw new SocketException("no available connections");
    }

    synchronized DtgStreamConnection getConnection(byte[] data) {
        byte tag = data[0];
        // The slot this packet addresses is at byte 2 for replies and at byte 1 for requests.
        int fl = isReply(tag) ? 2 : 1;
        int connN = data[fl];
        int serialConnN = getInt(data, scn_offset);
        traceln("getConnection: tag=" +tag+" N="+connN);
        DtgStreamConnection conn = null;
        // A negative or too-large slot byte lands in the catch and leaves conn null, so a corrupt
        // packet is NAcked or dropped rather than stopping the dispatcher.
        try {
            conn = connections[connN];
        }
        catch(java.lang.IndexOutOfBoundsException e) {
            traceln("getConnection: IndexOutOfBoundsException / "+connN);
        }
        if (conn == null) {
            traceln("getConnection: conn=null");
           return null;
        }
        // The serial must match too, so a packet for an earlier connection that held the same slot
        // is refused.
        if (conn.serialConnN != serialConnN) {
            traceln("getConnection: conn.serialConnN="+conn.serialConnN+" serialConnN="+serialConnN);
            return null;
        }
        traceln("getConnection: conn OK");
        return conn;
    }

    synchronized void connectionRequest(DatagramPacket dpk)
        throws IOException {
        // Connect packets are ignored while nobody waits in getAvailableConnection; the peer gets
        // no answer at all.
        if (connectionNeeded <= 0) return;
        DtgStreamConnection conn = null;
        byte[] data = dpk.getData();
        InetAddress addr = dpk.getAddress();
        int port = dpk.getPort();
        byte serN = data[2];
        int serialConnN = getInt(data, scn_offset);
        // This local maxConn shadows the field but holds the table length.
        byte maxConn = (byte)connections.length;
        traceln("connectionRequest: from " + serialConnN);
        byte i = lastConnN;
        // check old connections
        do {
            // Walks backward from lastConnN through every slot: with 4 slots and lastConnN 1 it
            // checks 1, 0, 3, 2. A match is a repeated request, such as one resent after a lost
            // ack, so the same slot is acknowledged again instead of a second connection being
            // made.
            conn = connections[i];
            if (conn != null &&
                conn.serialConnN == serialConnN &&
                conn.remotePort == port &&
                conn.remoteConnN == serN &&
                conn.remoteAddr.equals(addr)) {
                traceln("connectionRequest: old DtgStreamConnection from " + serialConnN);
                sendConnectAck(dpk, data, i);
                return;
            }
            i = (byte)((i + maxConn - 1) % maxConn);
        } while (lastConnN != i);
        // create new connection
	try {
          traceln("Sending connection request to agent with data length "+datalen);
            // data[2] holds the requester's own connection number; the new connection's localConnN
            // is the slot sent back in the ack.
            conn = new DtgStreamConnection(this, addr, port, data[2], serialConnN, datalen);
            connectionNeeded--;
	} catch (SocketException _e) {
        traceln("connectionRequest: SocketException");
	    sendConnectNAck(dpk, data);
	    return;
	}
	// Wakes waiting getAvailableConnection callers so they rescan the table.
	notifyAll();
	sendConnectAck(dpk, data, conn.localConnN);
    }

    void sendConnectNAck(DatagramPacket dpk, byte[] data) {
        traceln("sendConnectNAck: tag="+data[0]+" to "+data[2]+" from:"+data[1]);
        // The received packet is reused in place: its address and port are still the sender's, so
        // only the tag changes and the rest is echoed back.
        data[0] = tagConnectNAck;
        try {
            send(dpk);
        } catch (IOException ioe) {
            traceln("sendConnectNAck:IOException:"+ioe);
        }
    }

    void sendConnectAck(DatagramPacket dpk, byte[] data, byte cn)
        throws IOException {

        // Built in the received packet so it returns to the requester: byte 1 becomes our slot,
        // byte 2 keeps the requester's number, and the agreed data length goes at size_offset.
        data[0] = tagConnectAck;
        data[1] = cn;
        traceln("sending connect ack with datalen: "+datalen);
        putInt(datalen, data, size_offset);
        traceln("try to sendConnectAck to:"+data[2]+" from:"+cn);
	try {
	    send(dpk);
	} catch(IOException e) {
            traceln("sendConnectAck:IOException:"+e);
        }
        traceln("Ok sendConnectAck to:"+data[2]+" from:"+cn);
    }
    /**
     * Defaults to maxdatalen; the three-argument constructor overrides it, and every connect ack
     * reports it to the peer.
     */
    int datalen = maxdatalen;
}
