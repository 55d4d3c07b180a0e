/*
 * Carries length-prefixed frames over a plain or SSL TCP socket: each frame is a 4-byte size from
 * ByteUtil followed by that many payload bytes. connect opens the socket and reads one handshake
 * frame holding address properties. It then starts a read thread that passes frames to the message
 * listener, and an idle thread that sends a one-byte heartbeat when traffic stops. Both threads
 * loop while alive is true. send and read update the shared timestamps the idle thread checks. I/O
 * failures fire EXCEPTION to the state listeners and call disconnect, which clears alive, closes
 * the streams and fires DISCONNECTED.
 */
package fox.core.comm.socket;

import fox.core.util.ByteUtil;
import fox.core.util.NetworkUtil;
import fox.core.util.http.CustomTrustManager;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 基于Socket的消息通道
 */
public class SocketMsgChannel implements IMessageChannel {
    private static Logger logger = LoggerFactory.getLogger(SocketMsgChannel.class);

    private Socket socket;
    private InputStream input;
    private OutputStream output;
    private String localAddress, remoteAddress, localLogicalAddr, remoteLogicalAddr;
    /**
     * Connect timeout in milliseconds, used when connect is passed -1.
     */
    private int timeout = 60000;
    private Thread readThread, idleThread;
    private IMessageListener messageListener;
    /**
     * Guarded by listenerLock, because listeners may be added from other threads while the read or
     * idle thread is firing events.
     */
    private List<IConnectionStateListener> connectionStateListeners = new ArrayList<IConnectionStateListener>();
    private ReentrantReadWriteLock listenerLock = new ReentrantReadWriteLock();
    private boolean alive = false;
    /**
     * Written by send and read, read by the idle thread to decide whether a heartbeat is due.
     */
    private long lastReadTime, lastWriteTime;
    private long idleTime = 10 * 1000;
    /**
     * A one-byte 0x00 frame is the heartbeat this side sends; a one-byte 0x01 frame is the reply
     * that read discards.
     */
    private static final byte HEART_REQUEST_MARK = 0x00;
    private static final byte HEART_RESPONSE_MARK = 0x01;

    @Override
    public void setMessageListener(IMessageListener listener) {
        this.messageListener = listener;
    }

    @Override
    public IMessageListener getMessageListener() {
        return messageListener;
    }

    @Override
    public void addConnectionStateListener(IConnectionStateListener listener) {
        addConnectionStateListener(-1, listener);
    }

    /**
     * A pos of -1 appends; any other value is an index into the list, and ArrayList.add throws if
     * it lies outside 0..size.
     */
    @Override
    public void addConnectionStateListener(int pos, IConnectionStateListener listener) {
        if (listener == null) {
            return;
        }
        listenerLock.writeLock().lock();
        try {
            if (pos == -1) {
                connectionStateListeners.add(listener);
            } else {
                connectionStateListeners.add(pos, listener);
            }
        } finally {
            listenerLock.writeLock().unlock();
        }
    }

    @Override
    public void removeConnectionStateListener(IConnectionStateListener listener) {
        if (listener == null) {
            return;
        }
        listenerLock.writeLock().lock();
        try {
            connectionStateListeners.remove(listener);
        } finally {
            listenerLock.writeLock().unlock();
        }
    }

    public void setIdleTime(long idleTime) {
        this.idleTime = idleTime;
    }

    public long getIdleTime() {
        return idleTime;
    }

    /**
     * Copies the list under the read lock and calls listeners outside it, so a listener may add or
     * remove listeners without deadlock. One listener throwing is logged and does not stop the
     * rest.
     */
    private void fireConnectionStateListener(ConnectionState state, String remoteAddr, Object value) {
        List<IConnectionStateListener> listeners = new ArrayList<IConnectionStateListener>();
        listenerLock.readLock().lock();
        try {
            listeners.addAll(connectionStateListeners);
        } finally {
            listenerLock.readLock().unlock();
        }
        for (int i = 0, size = listeners.size(); i < size; i++) {
            IConnectionStateListener listener = listeners.get(i);
            try {
                listener.onMessage(state, remoteAddr, value);
            } catch (Throwable ex) {
                logger.error(ex.getMessage(), ex);
            }
        }
    }


    /**
     * Keeps reading until length bytes have landed in buff from start, or throws EOFException if
     * the stream ends first. For example, with length 4, reads returning 3 and then 1 leave offset
     * at start+3 before the second read, then countNum reaches 0. It returns buff.length, not the
     * count read, and the callers here ignore it. A length of 0 still makes one read call, which
     * returns 0 and costs one 100 ms pause.
     */
    public static int readFromInputStream(InputStream in, byte[] buff, int start, int length) throws IOException {
        int result = 0;  //本次读取的字节数，=0时稍等再读，=-1表示流已结束，则退出
        int offset = start;
        int countNum = length;
        int accumulated = 0;   //累加读取的字节数
        while ((result = in.read(buff, offset, countNum)) != -1) {
            if (result == 0) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                }
            }
            accumulated += result;
            countNum -= result;
            offset = start + accumulated;   //下次读取缓存数组时的起始要累加
            if (countNum <= 0) {
                break;
            }
        }
        if (result == -1) {
            throw new EOFException("end of stream");
        }
        if (buff.length == 0) {
            return result;
        }
        return buff.length;
    }

    /**
     * Each pass reads one whole frame: the 4-byte size, then exactly that many bytes. An
     * IOException, including EOF, ends the connection. Other exceptions are reported and the loop
     * keeps reading.
     */
    private void handleReadEvent() {
        while (alive) {
            try {
                byte[] header = new byte[4];
                readFromInputStream(input, header, 0, 4);
                int dataSize = ByteUtil.byteArray2Int(header, 0);
                byte[] data = new byte[dataSize];
                readFromInputStream(input, data, 0, dataSize);
                read(data);
            } catch (IOException ex) {
                logger.error(ex.getMessage(), ex);
                fireConnectionStateListener(ConnectionState.EXCEPTION, remoteAddress, ex);
                disconnect();
            } catch (Exception e) {
                logger.error(e.getMessage(), e);
                fireConnectionStateListener(ConnectionState.EXCEPTION, remoteAddress, e);
            }
        }
    }

    private void handleIdleEvent() {
        // Polls at a quarter of idleTime, falling back to half or the whole value for tiny
        // settings. Examples: 10000 polls every 2500 ms, 3 polls every 1 ms, and 1 polls every 1
        // ms.
        long sleep = idleTime / 4;
        if (sleep == 0) {
            sleep = idleTime / 2;
        }
        if (sleep == 0) {
            sleep = idleTime;
        }
        while (alive) {
            try {
                Thread.sleep(sleep);
                long now = System.currentTimeMillis();
                long idleFor = now - lastReadTime;
                long sinceWrite = now - lastWriteTime;
                // Takes the more recent of the last read and the last write. A heartbeat is sent
                // only when both directions have been silent longer than idleTime; for example, a
                // read 12 s ago and a write 3 s ago give 3 s, so nothing is sent.
                idleFor = (idleFor > sinceWrite) ? sinceWrite : idleFor;
                if (idleFor > idleTime) {
                    idle();
                }
            } catch (Exception e) {
                logger.error(e.getMessage(), e);
            }
        }
    }

    @Override
    public boolean connect(String remoteAddr, int timeout) throws Exception {
        if (remoteAddr.startsWith("sslsocket://")) {
            TrustManager[] trustCerts = new TrustManager[]{new CustomTrustManager()};
            SSLContext sslContext = SSLContext.getInstance("SSL");
            sslContext.init(null, trustCerts, null);
            socket = sslContext.getSocketFactory().createSocket();
        } else {
            socket = new Socket();
        }

        int pos = remoteAddr.lastIndexOf("/");
        if (pos != -1) {//处理Socket的远程地址为URL地址
            remoteAddr = remoteAddr.substring(pos + 1);//获取去掉协议部分后的地址
        }
        this.remoteAddress = remoteAddr;
        pos = remoteAddr.lastIndexOf(":");
        String host = remoteAddr.substring(0, pos);
        String sPort = remoteAddr.substring(pos + 1);
        int port = Integer.parseInt(sPort);
        timeout = (timeout == -1) ? this.timeout : timeout;
        InetSocketAddress sa = new InetSocketAddress(host, port);
        socket.connect(sa, timeout);
        input = new BufferedInputStream(socket.getInputStream());
        output = new BufferedOutputStream(socket.getOutputStream());
        // The handshake frame is read synchronously, before the read thread exists, so it can
        // never reach the message listener.
        byte[] header = new byte[4];
        readFromInputStream(input, header, 0, 4);
        int dataSize = ByteUtil.byteArray2Int(header, 0);
        byte[] data = new byte[dataSize];
        readFromInputStream(input, data, 0, dataSize);
        //第1个request是用来交换请求与响应两端的LA信息与协议等信息
        Map<String, String> properties = ByteUtil.bytes2Map(data);
        String remote = properties.get("toAddress");
        String local = properties.get("fromAddress");
        remoteLogicalAddr = remote;
        // Joins toAddress and fromAddress; for example, "A" and "B" give "A|B".
        localLogicalAddr = remoteLogicalAddr + "|" + local;
        localAddress = NetworkUtil.getLocalIP() + ":" + socket.getLocalPort();
        // remoteLogicalAddr ends up holding host:port, so toAddress survives only inside
        // localLogicalAddr.
        remoteLogicalAddr = remoteAddress;
        this.alive = true;
        // Both timestamps are set before the idle thread starts; left at zero, the first check
        // would see a huge idle gap and send a heartbeat at once.
        lastWriteTime = lastReadTime = System.currentTimeMillis();
        readThread = new Thread() {
            public void run() {
                handleReadEvent();
            }
        };
        readThread.start();
        idleThread = new Thread() {
            public void run() {
                handleIdleEvent();
            }
        };
        idleThread.start();
        fireConnectionStateListener(ConnectionState.CONNECTED, remoteAddress, null);
        return true;
    }

    @Override
    public boolean isConnected() {
        // disconnect nulls socket after a successful close, which makes this report false
        // afterwards.
        return (socket == null) ? false : socket.isConnected();
    }

    @Override
    public boolean disconnect() {
        // Cleared first so the read and idle loops stop at their next check.
        this.alive = false;
        if (input != null) {
            try {
                input.close();
            } catch (Exception e) {
                logger.error(e.getMessage(), e);
            }
        }
        if (output != null) {
            try {
                output.close();
            } catch (Exception e) {
                logger.error(e.getMessage(), e);
            }
        }
        if (socket != null && socket.isConnected()) {
            try {
                socket.close();
                socket = null;
            } catch (Exception e) {
                logger.error(e.getMessage(), e);
            }
        }
        // Fired on every call, even when nothing was open.
        fireConnectionStateListener(ConnectionState.DISCONNECTED, remoteAddress, null);
        return true;
    }

    @Override
    public String getLocalAddress() {
        return localAddress;
    }

    @Override
    public String getRemoteAddress() {
        return remoteAddress;
    }

    @Override
    public String getLocalLogicalAddr() {
        return localLogicalAddr;
    }

    @Override
    public String getRemoteLogicalAddr() {
        return remoteLogicalAddr;
    }

    /**
     * Failures are swallowed here because send has already logged them, fired EXCEPTION and
     * disconnected.
     */
    public void idle() {
        byte[] data = new byte[1];
        data[0] = HEART_REQUEST_MARK;
        try {
            this.send(data);
        } catch (Exception e) {
        }
    }

    /**
     * Every frame, heartbeat replies included, refreshes lastReadTime. Only a one-byte 0x01 frame
     * is filtered; a one-byte 0x00 frame goes to the listener like any other. Listener exceptions
     * are logged so the read loop keeps running.
     */
    public void read(byte[] data) {
        lastReadTime = System.currentTimeMillis();
        if (data.length == 1 && data[0] == HEART_RESPONSE_MARK) {//回心跳，不处理
            return;
        } else {
            try {
                messageListener.handleMessage(remoteAddress, data);
            } catch (Exception e) {
                logger.error(e.getMessage(), e);
            }
        }
    }

    /**
     * Synchronized so a heartbeat from the idle thread and a caller's frame cannot interleave
     * their size and payload bytes. For example, a 5-byte payload writes 9 bytes. The flush pushes
     * the whole frame out of the buffered stream. On failure it reports, disconnects and rethrows.
     */
    @Override
    public synchronized void send(byte[] data) throws Exception {
        try {
            lastWriteTime = System.currentTimeMillis();

            byte[] dataSize = ByteUtil.int2byteArray(data.length);
            output.write(dataSize);
            output.write(data);

            output.flush();
        } catch (Exception ex) {
            logger.error(ex.getMessage(), ex);
            fireConnectionStateListener(ConnectionState.EXCEPTION, remoteAddress, ex);
            this.disconnect();
            throw ex;
        }
    }

}
