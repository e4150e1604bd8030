/*
 * Exchanges text commands over UDP port 7878 with devices on the local network. instantiate
 * creates a static instance whose background thread receives datagrams on that port and hands each
 * one from another address to the registered command listener. Any non-null reply is sent back to
 * the sender. sendCommandDelayed sends a command to a device from a fresh socket, optionally after
 * a wait. setLocalAddress must be called first, and release stops the listener and clears the
 * instance.
 */
package com.vallenex.android.multiscreen;

import android.net.TrafficStats;
import android.net.wifi.WifiManager;

import com.vallenex.android.ParallelTask;
import com.vallenex.android.interfaces.OnCommandReceivedListener;
import com.vallenex.android.utils.ItvLog;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.SocketException;

/**
 * UDP Sockets Asynchronous Communicator.
 * MUST be instantiated in order to listen for incoming broadcats
 * setLocalAddress should be called before instantiate()
 *
 */
public class LocalMseCommunicator extends AbsMseCommunicator {
    private final static String TAG = LocalMseCommunicator.class.getSimpleName();
    /**
     * Used both for listening and as the destination port of outgoing commands.
     */
    private final static int LISTENER_PORT = 7878; //Port to listen for incoming communications
    /**
     * Receive timeout in milliseconds for the sockets opened by sendCommandDelayed; the listener
     * socket uses none.
     */
    private final static int SOCKET_TIMEOUT = 1000;

    private static LocalMseCommunicator mInstance;
    private DatagramSocket listenerSocket;
    /**
     * Cleared by closeSockets so the receive loop ends after its current iteration.
     */
    private boolean continueRun = true;
    private static WifiManager wifiManager;
    /**
     * While this is null, every received packet is dropped, not only those from this device.
     */
    private static InetAddress localAddress;

    /**
     * assure data will not be received from ourself
     * @param localAddress our local address
     */
    public static void setLocalAddress(InetAddress localAddress, WifiManager wifiManager) {
        LocalMseCommunicator.localAddress = localAddress;
        LocalMseCommunicator.wifiManager = wifiManager;
    }

    /**
     * The listener socket is created on the background thread, so it may not exist yet when the
     * constructor returns. If creating it fails, the thread closes it and ends without retrying.
     */
    LocalMseCommunicator() {

        new Thread() {
            @Override
            public void run() {
                TrafficStats.setThreadStatsTag(1);

                try {
                    listenerSocket = new MulticastSocket(LISTENER_PORT);
                    listenerSocket.setBroadcast(true);
                    //infinite socket timeout in case of listener
                    listenerSocket.setSoTimeout(0);
                } catch (IOException e) {
                    ItvLog.e(TAG, e.toString());
                    if (listenerSocket != null) {
                        listenerSocket.close();
                    }
                    return;
                }

                //create a buffer for the receiving packet
                byte[] buf = new byte[1000];

                while (continueRun) {
                    WifiManager.MulticastLock wifiLock = null;
                    try {
                        if (wifiManager != null) {
                            // A fresh multicast lock is taken for each receive so Wi-Fi delivers
                            // multicast and broadcast packets, and the finally block releases it
                            // even when receive throws.
                            wifiLock = wifiManager.createMulticastLock("ITV_SCREEN_LISTENER_PORT");
                            wifiLock.acquire();
                        }

                        //prepare a packet to receive the broadcast data
                        DatagramPacket packet = new DatagramPacket(buf, buf.length);

                        //receive the packet
                        listenerSocket.receive(packet);

                        // don't consider suspicious packets
                        if (localAddress != null && !packet.getAddress().equals(localAddress)) {
                            // The shared 1000-byte buffer truncates longer datagrams. The string
                            // is built only from the received offset and length and decoded with
                            // the platform default charset.
                            String broadcastData = new String(packet.getData(), packet.getOffset(), packet.getLength());
                            ItvLog.v(TAG, "received " + broadcastData);

                            if (null != mListenerRef) {
                                OnCommandReceivedListener listener = mListenerRef.get();
                                if (listener != null) {
                                    String respond = listener.onCommandReceived(
                                            packet.getAddress(),
                                            broadcastData,
                                            LocalMseCommunicator.class);
                                    if (respond != null) {
                                        // The reply goes back to the sender's source port, not to
                                        // port 7878.
                                        DatagramPacket respondPacket = new DatagramPacket(respond.getBytes(), respond.getBytes().length);
                                        respondPacket.setAddress(packet.getAddress());
                                        respondPacket.setPort(packet.getPort());
                                        listenerSocket.send(respondPacket);
                                    }
                                }
                            }
                    }
                    } catch (IOException e) {
                        ItvLog.e(TAG, e.toString());
                    } finally {
                        if(wifiLock != null) {
                            wifiLock.release();
                            wifiLock = null;
                        }
                    }
                }
                ItvLog.d(TAG, "LISTENER HAS STOPPED");
            }
    }.start();
        ItvLog.i(TAG, "Listener started");

        mInstance = this;
    }

    /**
     * Each call builds a new instance and starts another listener thread.
     */
    public static void instantiate() {
        mInstance = new LocalMseCommunicator();
    }

    /**
     * Throws until instantiate has been called, and again after release.
     */
    public static LocalMseCommunicator getInstance() throws InstantiationException {
        if (mInstance == null) {
            throw new InstantiationException(LocalMseCommunicator.class.getSimpleName() + " not instantiated");
        }
        return mInstance;
    }

    /**
     * Send a command to the device after the given delay
     * @param device target device
     * @param command command to send
     * @param needResponse not used by this communicator
     * @param delayMills delay to wake up the paused command
     */
    @Override
    public synchronized void sendCommandDelayed(ItvScreenDevice device, final String command, boolean needResponse, int delayMills) {
        if (device == null) {
            return;
        }

        // The delay and the device's address are captured now into final locals for the background
        // task, so the address used is the one the device had at this call.
        final int delay = delayMills;
        final InetAddress destinationAddress = device.getAddress();
        DatagramSocket socket = null;
        try {
            // Each command gets its own socket on an ephemeral port, with broadcast allowed so
            // broadcast destinations can be reached.
            socket = new DatagramSocket();
            socket.setSoTimeout(SOCKET_TIMEOUT);
            socket.setBroadcast(true);
        }
        catch (SocketException e) {
            if (socket != null) {
                ItvLog.d(TAG, "Socket init failed, closing: " + socket.toString());
                socket.close();
            }
            ItvLog.e(TAG, e.toString());
            return;
        }

        try {
            // the task closes the socket after sending
            new ParallelTask<DatagramSocket, Void, Void>() {
                @Override
                protected Void doInBackground(DatagramSocket... runningSocket) {
                    try {
                        // Waiting on the socket's monitor acts as a sleep of delay milliseconds,
                        // because no code in this class notifies it. A delay of 0 sends at once.
                        if (delay != 0) {
                            synchronized (runningSocket[0]) {
                                runningSocket[0].wait(delay);
                            }
                        }

                        // A null address sends nothing, but the finally block still closes the
                        // socket.
                        if (destinationAddress != null) {
                            runningSocket[0].send(new DatagramPacket(command.getBytes(),
                                    0,
                                    command.getBytes().length,
                                    destinationAddress,
                                    LISTENER_PORT));
                            ItvLog.d(TAG, command + " sent to " + destinationAddress.getHostAddress());
                        }
                    } catch (SocketException e) {
                        ItvLog.e(TAG, e.toString());
                    }   catch (InterruptedException e) {
                        ItvLog.e(TAG, e.toString());
                    } catch (IOException e) {
                        ItvLog.e(TAG, "Unable to send: " + command);
                    } finally {
                        if (runningSocket[0] != null) {
                            runningSocket[0].close();
                        }
                    }
                    return null;
                }

            }.exec(socket);
        } catch (Exception e) {
            // If starting the task throws, the socket is closed here instead.
            ItvLog.e(TAG, e.toString());
            socket.close();
        }
    }

    @Override
    public void cleanup() {

    }

    private void closeSockets() {
        // The flag is cleared before closing, so the receive blocked on the socket throws, is
        // logged, and the loop then stops.
        continueRun = false;
        if (listenerSocket != null) {
            listenerSocket.close();
        }
    }

    /**
     * With no instance this only clears the field, and afterwards getInstance throws until
     * instantiate runs again.
     */
    public static void release() {
        if (mInstance != null) {
            mInstance.closeSockets();
        }
        mInstance = null;
    }

    public static boolean isInstantiated() {

        return mInstance != null;
    }
}
