/*
 * Stand-in for the serial port library (android_serialport_api.SerialPort) that drives the
 * built-in receipt printer through a native library. It opens no device: the bytes written to it
 * are appended to a file named after the device (for example ttyS1) in the folder that the system
 * property "serialport.dir" names (the temp folder by default), so a run or test can read what
 * was printed.
 */
package android_serialport_api;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SerialPort {

    private final FileOutputStream mFileOutputStream;

    public SerialPort(File device, int baudrate, int flags, boolean flowControl) throws SecurityException, IOException {
        File dir = new File(System.getProperty("serialport.dir", System.getProperty("java.io.tmpdir")));
        dir.mkdirs();
        mFileOutputStream = new FileOutputStream(new File(dir, device.getName()), true);
    }

    public InputStream getInputStream() {
        return new ByteArrayInputStream(new byte[0]);
    }

    public OutputStream getOutputStream() {
        return mFileOutputStream;
    }

    public void close() {
        try {
            mFileOutputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
