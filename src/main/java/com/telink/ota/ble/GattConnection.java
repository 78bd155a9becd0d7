/*
 * Wraps one BluetoothGatt link: connect and disconnect drive a state that is reported through
 * ConnectionCallback, with connected reported only after service discovery, followed by an MTU
 * request. Commands queue under a lock on mCommandQueue; NEXT_COMMAND takes one only while
 * mCurrentTask is null, execute starts its GATT operation, and the matching GATT callback routes
 * through completeCurrent and completeCommand, which clear the slot, call the command's callback
 * and post NEXT_COMMAND again. Notifications bypass the queue and go straight to the connection
 * callback. clearAll empties the queue and, when asked, also closes the link.
 */
package com.telink.ota.ble;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Queue;
import java.util.UUID;

/**
 * One GATT connection and its command queue. Commands run one GATT operation at a time: the next
 * one is posted to the main looper from the previous one's GATT callback, so it never runs inside
 * that callback.
 */
@SuppressWarnings("deprecation")
public class GattConnection extends BluetoothGattCallback {

    private static final String TAG = "GattConnection";

    /**
     * State codes passed to onConnectionStateChange and kept in mConnectionState; only
     * STATE_CONNECTED lets commands start.
     */
    public static final int STATE_DISCONNECTED = 0;
    public static final int STATE_CONNECTING = 1;
    public static final int STATE_CONNECTED = 2;
    public static final int STATE_DISCONNECTING = 3;

    /**
     * MTU requested once services are discovered; the agreed value arrives through onMtuChanged.
     */
    private static final int MTU = 247;

    /**
     * Client Characteristic Configuration descriptor, written to turn notifications on for
     * ENABLE_NOTIFY.
     */
    private static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private final Context mContext;
    /**
     * Main-looper handler, so every NEXT_COMMAND run, and thus every GATT operation start, happens
     * on the main thread.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Pending commands in send order; it is also the lock that guards itself and mCurrentTask,
     * since sendCommand and GATT callbacks can run on different threads.
     */
    private final Queue<CommandTask> mCommandQueue = new LinkedList<>();
    /**
     * the command whose GATT callback is awaited
     */
    private CommandTask mCurrentTask;
    private ConnectionCallback mConnectionCallback;
    private BluetoothGatt mGatt;
    /**
     * Changed only through updateState, so each change is also reported to the callback.
     */
    private int mConnectionState = STATE_DISCONNECTED;

    public GattConnection(Context context) {
        this.mContext = context;
    }

    public void setConnectionCallback(ConnectionCallback callback) {
        this.mConnectionCallback = callback;
    }

    /**
     * closes any previous link, then connects; connected is reported once services are discovered
     */
    public void connect(BluetoothDevice device) {
        // The old link is closed and mGatt nulled first, so its late callbacks fail the gatt !=
        // mGatt check; a DISCONNECTED report comes before CONNECTING if the old link was not
        // already disconnected.
        clearAll(true);
        updateState(STATE_CONNECTING, 0);
        // From API 23 the LE transport is requested explicitly; the older overload leaves the
        // choice to the system.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            mGatt = device.connectGatt(mContext, false, this, BluetoothDevice.TRANSPORT_LE);
        } else {
            mGatt = device.connectGatt(mContext, false, this);
        }
    }

    /**
     * Only requests the disconnect; mGatt is closed and the state set to disconnected when
     * onConnectionStateChange reports it.
     */
    public void disconnect() {
        if (mGatt != null) {
            updateState(STATE_DISCONNECTING, 0);
            mGatt.disconnect();
        }
    }

    public boolean isConnected() {
        return mConnectionState == STATE_CONNECTED;
    }

    /**
     * @return the discovered services while connected, else null
     */
    public ArrayList<BluetoothGattService> getServices() {
        BluetoothGatt gatt = mGatt;
        // A copy of the list; null before discovery finishes, because the state is not yet
        // connected, and after a disconnect.
        return isConnected() && gatt != null ? new ArrayList<>(gatt.getServices()) : null;
    }

    /**
     * refreshes the GATT cache through BluetoothGatt's hidden refresh, then discovers services again
     */
    public void refreshCache() {
        BluetoothGatt gatt = mGatt;
        if (gatt == null) {
            return;
        }
        try {
            // refresh is not public API, so it is reached by reflection; a failure is only logged,
            // discovery still runs, and onServicesDiscovered then reports STATE_CONNECTED again.
            gatt.getClass().getMethod("refresh").invoke(gatt);
        } catch (Exception e) {
            Log.w(TAG, "refresh cache error: " + e);
        }
        gatt.discoverServices();
    }

    /**
     * drops the queued commands, and the connection too when disconnect is true
     */
    public void clearAll(boolean disconnect) {
        // With mCurrentTask cleared, a late GATT callback for the dropped command finds no current
        // task and does nothing.
        synchronized (mCommandQueue) {
            mCommandQueue.clear();
            mCurrentTask = null;
        }
        BluetoothGatt gatt = mGatt;
        if (disconnect && gatt != null) {
            // mGatt is nulled before disconnecting, so any later callback for this link takes the
            // gatt != mGatt path.
            mGatt = null;
            gatt.disconnect();
            gatt.close();
            // Skips a second DISCONNECTED report when the state is already disconnected.
            if (mConnectionState != STATE_DISCONNECTED) {
                updateState(STATE_DISCONNECTED, 0);
            }
        }
    }

    /**
     * queues a command; callback may be null
     */
    public void sendCommand(Command.Callback callback, Command command) {
        synchronized (mCommandQueue) {
            mCommandQueue.add(new CommandTask(callback, command));
        }
        // Posted even while a command runs; NEXT_COMMAND then returns at once, and the running
        // command's completion posts it again.
        mHandler.post(NEXT_COMMAND);
    }

    private final Runnable NEXT_COMMAND = new Runnable() {
        @Override
        public void run() {
            CommandTask task;
            synchronized (mCommandQueue) {
                // Only one GATT operation may be outstanding: a running task or an empty queue
                // ends this run with no change.
                if (mCurrentTask != null || mCommandQueue.isEmpty()) {
                    return;
                }
                task = mCurrentTask = mCommandQueue.poll();
            }
            String error = execute(task.command);
            // A command that could not start fails at once, which frees the slot and posts the
            // next one, so one bad command does not stall the queue.
            if (error != null) {
                completeCommand(task, false, null, error);
            }
        }
    };

    /**
     * starts the command's GATT operation
     *
     * @return null when started, else the error
     */
    private String execute(Command command) {
        BluetoothGatt gatt = mGatt;
        // Example: a command sent while still connecting or after a disconnect fails with device
        // not connected.
        if (gatt == null || !isConnected()) {
            return "device not connected";
        }
        BluetoothGattService service = gatt.getService(command.serviceUUID);
        if (service == null) {
            return "service not found: " + command.serviceUUID;
        }
        BluetoothGattCharacteristic characteristic = service.getCharacteristic(command.characteristicUUID);
        if (characteristic == null) {
            return "characteristic not found: " + command.characteristicUUID;
        }
        boolean started;
        switch (command.type) {
            case READ:
                started = gatt.readCharacteristic(characteristic);
                break;
            case ENABLE_NOTIFY:
                // Notification routing is turned on locally first; the device is told only through
                // the descriptor write, whose onDescriptorWrite finishes the command.
                started = gatt.setCharacteristicNotification(characteristic, true);
                BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);
                // Without the descriptor there is nothing to write, so the command succeeds at
                // once with null data; the next command is posted, not run here.
                if (started && descriptor == null) {
                    completeCurrent(BluetoothGatt.GATT_SUCCESS, null);
                } else if (started) {
                    descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                    started = gatt.writeDescriptor(descriptor);
                }
                break;
            default:
                // WRITE waits for the device's acknowledgement and WRITE_NO_RESPONSE does not, yet
                // the queue moves on for both only when onCharacteristicWrite arrives.
                characteristic.setWriteType(command.type == Command.CommandType.WRITE
                        ? BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT : BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
                characteristic.setValue(command.data);
                started = gatt.writeCharacteristic(characteristic);
                break;
        }
        // false means the operation never started, so no GATT callback will follow; the error
        // string lets NEXT_COMMAND fail the command.
        return started ? null : command.type + " not started";
    }

    /**
     * Any status other than GATT_SUCCESS becomes an error text such as gatt status: 5 for status
     * 5.
     */
    private void completeCurrent(int status, byte[] data) {
        CommandTask task;
        synchronized (mCommandQueue) {
            task = mCurrentTask;
        }
        if (task != null) {
            completeCommand(task, status == BluetoothGatt.GATT_SUCCESS, data, "gatt status: " + status);
        }
    }

    private void completeCommand(CommandTask task, boolean success, byte[] data, String error) {
        synchronized (mCommandQueue) {
            // Only the current task completes, so a second completion or one for a task dropped by
            // clearAll is ignored.
            if (mCurrentTask != task) {
                return;
            }
            mCurrentTask = null;
        }
        // The callback runs after the lock is released and before the next command is posted.
        if (task.callback != null) {
            if (success) {
                task.callback.success(task.command, data);
            } else {
                task.callback.error(task.command, error);
            }
        }
        // Posted rather than run directly, so the next GATT operation never starts inside the
        // current callback.
        mHandler.post(NEXT_COMMAND);
    }

    /**
     * code is the GATT status where a callback supplied one, else 0.
     */
    private void updateState(int state, int code) {
        mConnectionState = state;
        if (mConnectionCallback != null) {
            mConnectionCallback.onConnectionStateChange(state, this, code);
        }
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        Log.d(TAG, "connection state: " + newState + " status: " + status);
        if (gatt != mGatt) {
            // a link that was replaced or cleared
            gatt.close();
        } else if (newState == BluetoothProfile.STATE_CONNECTED) {
            // Connected is not reported yet: discovery must finish first so that commands can find
            // their services.
            gatt.discoverServices();
        } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
            // Queued and current commands are dropped without calling their callbacks; the
            // reported code is the GATT status.
            gatt.close();
            mGatt = null;
            clearAll(false);
            updateState(STATE_DISCONNECTED, status);
        }
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        // Reported as connected whatever the discovery status, which is passed on as the code; the
        // MTU request follows.
        updateState(STATE_CONNECTED, status);
        gatt.requestMtu(MTU);
    }

    @Override
    public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
        if (mConnectionCallback != null) {
            mConnectionCallback.onMtuChanged(mtu, this);
        }
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        // Completes writes of both types; the value passed on is the one execute set on the
        // characteristic.
        completeCurrent(status, characteristic.getValue());
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        completeCurrent(status, characteristic.getValue());
    }

    /**
     * Variant that delivers the value directly; both read callbacks complete the current command
     * the same way.
     */
    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value, int status) {
        completeCurrent(status, value);
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        completeCurrent(status, descriptor.getValue());
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        // Forwards the characteristic's stored value to the variant below, so both forms report
        // alike.
        onCharacteristicChanged(gatt, characteristic, characteristic.getValue());
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value) {
        if (mConnectionCallback != null) {
            // Each notification carries its service and characteristic UUIDs so receivers can tell
            // sources apart.
            mConnectionCallback.onNotify(value, characteristic.getService().getUuid(), characteristic.getUuid(), this);
        }
    }

    /**
     * Pairs a command with its possibly null callback while it waits in the queue.
     */
    private static class CommandTask {
        final Command.Callback callback;
        final Command command;

        CommandTask(Command.Callback callback, Command command) {
            this.callback = callback;
            this.command = command;
        }
    }

    public interface ConnectionCallback {
        /**
         * @param state 0 disconnected, 1 connecting, 2 connected, 3 disconnecting
         * @param code  GATT status
         */
        void onConnectionStateChange(int state, GattConnection connection, int code);

        void onNotify(byte[] value, UUID service, UUID characteristic, GattConnection connection);

        void onMtuChanged(int mtu, GattConnection connection);
    }
}
