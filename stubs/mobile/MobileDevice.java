/*
 * Stand-in for the phone app: it speaks the server's protocol from this
 * machine. Usage: MobileDevice <host> <cellar.db> <device name...>
 * Sends "<size> <name>" and the cellar file, then writes the merged cellar
 * that the server sends back over the same file.
 */
package mobile;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Arrays;

public class MobileDevice
{
    public static void main(String[] args) throws IOException
    {
        File file = new File(args[1]);
        byte[] cellar = file.exists() ? Files.readAllBytes(file.toPath()) : new byte[0];
        String name = String.join(" ", Arrays.copyOfRange(args, 2, args.length));
        byte[] header = (cellar.length + " " + name + "\r\n").getBytes("UTF-8");

        try (Socket socket = new Socket(args[0], 62000))
        {
            OutputStream out = socket.getOutputStream();
            out.write(header);
            out.write(cellar);
            out.flush();
            socket.shutdownOutput();

            DataInputStream in = new DataInputStream(socket.getInputStream());
            String size = in.readLine();
            if (size == null)
                throw new IOException("Aucune cave reçue.");
            byte[] merged = in.readAllBytes();
            Files.write(file.toPath(), merged);
            System.out.println("Envoyé : " + cellar.length + " octets, reçu : " + merged.length + " octets (annoncé : " + size + ")");
        }
    }
}
