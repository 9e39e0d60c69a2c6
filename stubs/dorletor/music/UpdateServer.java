/*
 * Stand-in for the remote control's update server (music-remote.example, port 1025), which is not here.
 * MainActivityController.checkForUpdate sends it "updateMusicRemote" (writeUTF) and reads back the
 * update record (readUTF) as ten lines: version code, dialog title, message, download link,
 * "notify" or not, message id, two notification texts, notification link, "forceUpdate" or not.
 * This one listens on 127.0.0.1:1025 and answers each request with the record in the file named on
 * its command line, read anew each time:  java stubs/dorletor/music/UpdateServer.java FILE
 * Plain Java (no Android classes); the tests start it in-process with start(file) and close() it.
 */
package dorletor.music;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class UpdateServer {

    public static void main(String[] args) throws IOException {
        serve(listen(), Paths.get(args[0]));
    }

    /** Serves the file's record on a thread until the returned socket is closed. */
    public static ServerSocket start(Path record) throws IOException {
        ServerSocket server = listen();
        new Thread(() -> serve(server, record)).start();
        return server;
    }

    static ServerSocket listen() throws IOException {
        return new ServerSocket(1025, 50, InetAddress.getByName("127.0.0.1"));
    }

    static void serve(ServerSocket server, Path record) {
        while (!server.isClosed()) {
            try (Socket socket = server.accept()) {
                String request = new DataInputStream(socket.getInputStream()).readUTF();
                if (request.equals("updateMusicRemote"))
                    new DataOutputStream(socket.getOutputStream()).writeUTF(Files.readString(record));
            } catch (IOException e) {
                if (!server.isClosed()) System.err.println("UpdateServer: " + e);
            }
        }
    }
}
