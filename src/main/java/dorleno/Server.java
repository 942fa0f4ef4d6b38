/*
 * Runs a one-shot sync session over TCP: it waits for a single client on port 62000, reads a
 * header line giving a byte count and a device name, stores that many bytes to a temporary
 * database file, lets the SyncEngine update it, then sends the file back with its own length line
 * before closing. start() drives the sequence through process(), which stops at the first step
 * that returns false. Every event, error and progress update is handed to the registered listeners
 * on the Swing event thread through invokeLater. The socket, streams, header size and device name
 * are fields shared by the steps, so the steps must run in order.
 */
package dorleno;

import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.ServerSocket;
import java.net.Socket;

import javax.swing.SwingUtilities;

public class Server implements ServerListener, ProgressListener
{
    private SyncEngine engine = null;
    /**
     * Also registers this server as the engine's progress listener, so engine progress reaches
     * progressListener through RaiseProgress; a null engine throws here.
     */
    public void setSyncEngine(SyncEngine se)
    {
        engine = se;
        engine.setProgressListener(this);
    }
    
    public final String getLocalAddress()
    {
        // Matches the ServerSocket(int) bind in start(), which listens on every local interface.
        return "0.0.0.0";
    }
    
    /**
     * Blocks until one client connects, serves that one session, then closes both sockets and
     * returns. onDisconnect is raised on every path, with status 1 when binding, accepting or any
     * step fails.
     */
    public void start()
    {
        printDebug("start()");
        onDebug(engine, "Server->start()");
        
        boolean error = false;
        try 
        {
            server = new ServerSocket(port);
        }
        catch (IOException e) 
        {
            onDebug(engine, "Server->start(), " + e.toString());
            onError(this, e);
            
            error = true;
            System.out.println(e);
        }
        
        // status: 0 = success, 1 = error
        if (error == true)
        {
            onDisconnect(this, 1);
            return;
        }
        
        try 
        {
            socket = server.accept();
            // Java treats these sizes as hints, which is why the debug line reports the values the
            // socket actually took.
            socket.setReceiveBufferSize(8096);
            socket.setSendBufferSize(16192);
            
            onDebug(engine, "Server->accept(), rbuffer = " + socket.getReceiveBufferSize() + ", sbuffer = " + String.valueOf(socket.getSendBufferSize()));
            
            reader = new DataInputStream(socket.getInputStream());
            writer = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream()));
            
            error = process() == false;
        }
        catch (IOException e) 
        {
            onDebug(engine, "Server->accept(), " + e.toString());
            onError(this, e);
            
            System.out.println(e);
            error = true;
        }
        
        try 
        {
            if (socket != null)
                socket.close();
            server.close();
        } 
        catch(IOException ex)
        {
            ex.printStackTrace();
        }
        
        onDisconnect(this, (error == true ? 1 : 0));
    }
    
    /**
     * Message ids passed to onMessage; sendToDevice raises 7 and 8 around the upload back to the
     * client.
     */
    public final int BEGIN_RECEIVE_ID = 1;
    public final int END_RECEIVE_ID = 2;
    public final int BEGIN_RECEIVE_CELLAR = 3;
    public final int END_RECEIVE_CELLAR = 4;
    public final int BEGIN_SYNC_CELLAR = 5;
    public final int END_SYNC_CELLAR = 6;
    public final int BEGIN_SEND_CELLAR = 7;
    public final int END_SEND_CELLAR = 8;
    
    
    private boolean process()
    {
        if (processClient() == false)
            return false;
        
        // Raised only once a valid header has been parsed, so listeners get no connect event for a
        // client that sends a bad header.
        onConnect(this);
        
        if (receiveCellar() == false)
            return false;
        
        if (updateCellar() == false)
            return false;
        
        if (sendToDevice() == false)
            return false;
        
        return true;
    }
    
    /**
     * Writes the file length as a text line, then streams the raw file bytes on the same socket
     * output. The writer must be flushed first, or the buffered header could arrive after the
     * bytes. Closing out also closes the socket's output.
     */
    private boolean sendToDevice()
    {
        this.onMessage(this, BEGIN_SEND_CELLAR);
        
        boolean ret = false;
        try 
        {
            writer.write(String.valueOf(new File(tempDbPath).length()) + "\r\n");
            writer.flush();
            ret = true;
        }
        catch(IOException ex)
        {
            ex.printStackTrace();
            onError(this, new Exception("Erreur durant l'envoi de l'entête."));
        }
        
        if (ret == false)
            return false;
        
        RaiseProgress(this, "", 0);
        
        float percent = 0;
        ret = false;
        try 
        {
            byte[] buffer = new byte[1024];

            long newCellarSize = new File(tempDbPath).length();
            DataInputStream in      = new DataInputStream(new FileInputStream(tempDbPath));
            DataOutputStream out   = new DataOutputStream(socket.getOutputStream());

            int counter = 0;
            int bytes = 0;
            
            while ((bytes = in.read(buffer)) >= 0) 
            {
                counter += bytes;
                
                out.write(buffer, 0, bytes);
                out.flush();
                
                buffer = new byte[1024];
                
                // For example, 512 of 2048 bytes sent gives 25 percent.
                percent = (float)counter / (float)newCellarSize * 100;
                RaiseProgress(this, "Server->sendToDevice(" + String.valueOf((int)percent) + "%)", (int)percent);
            }
            out.close();
            in.close();
            ret = true;
        } 
        catch (Exception ex) 
        {    
            onError(this, ex);
            ex.printStackTrace();
        }
        
        // Sent even after a failure, so the listener always sees the transfer end.
        RaiseProgress(this, "Server->sendToDevice(100%)", 100);
        this.onMessage(this, END_SEND_CELLAR);
        
        return ret;
    }
    
    /**
     * Fails only when no engine was set; the result of engine.process() is not checked.
     */
    private boolean updateCellar()
    {
        if (engine == null) 
            return false;
        
        engine.process();
        return true;
    }
    
    private long cellarSize = 0;
    private String deviceName = null;
    
    public String getDeviceName()
    {
        return deviceName;
    }
  
    /**
     * Parses a header such as "2048 tablet 1": the digits before the first space become cellarSize
     * 2048, and the trimmed rest, "tablet 1", becomes deviceName. A non-numeric size throws
     * NumberFormatException, which is reported through onError and gives false.
     */
    private boolean processClient()
    {
        onDebug(engine, "Server->processClient()");
        
        boolean ret = false;
        try 
        {
            String line = reader.readLine();
            printDebug(line);

            // A client closing the connection without a header sends no line
            int space = line == null ? -1 : line.indexOf(" ");
            if (space == -1)
            {
                onError(this, new Exception("Entête non valide."));
                onDebug(engine, "Server->processClient(), entete non valide");
            }
            else
            {
                cellarSize = Long.parseLong(line.substring(0, space));
                
                space++;
                // Skips the separator so the name starts after the first space; further spaces
                // stay in the name.
                deviceName = new String(line.substring(space).trim().getBytes("ISO-8859-1"));
                
                printDebug("Size = " + String.valueOf(cellarSize) + ", deviceName = " + deviceName);
                ret = true;
            }
        }
        catch (Exception ex)
        {
            onDebug(engine, "Server->processClient(), " + ex.toString());
            
            onError(this, ex);
            ex.printStackTrace();
        }
        
        return ret;
    }
    
    
    /**
     * Copies bytes from the socket into tempDbPath until cellarSize bytes have arrived. A chunk
     * that crosses the size is written whole. If the stream ends early, the check after the loop
     * turns the short file into an error.
     */
    private boolean receiveCellar()
    {
        onDebug(engine, "Server->receiveCellar(), size = " + String.valueOf(cellarSize));
        
        boolean ret = false;
        try 
        {
            /* delete a previously created tempDb.db */
            new File(tempDbPath).delete();
            
            long counter = 0;
            byte[] buffer = new byte[1024];

            // Built on the same socket input that the header was read from, so it continues with
            // the bytes that follow the header line.
            DataInputStream in      = new DataInputStream(socket.getInputStream());
            DataOutputStream out   = new DataOutputStream(new FileOutputStream(tempDbPath));
            
            RaiseProgress(this, "", 0);
            
            float percent = 0;
            int bytes = 0;
            while ((bytes = in.read(buffer)) >= 0)
            {
                out.write(buffer, 0, bytes);
                counter += bytes;
                out.flush();
                
                buffer = new byte[1024];
                
                // With cellarSize 2048, 1024 bytes received reports 50 percent.
                percent = (float)counter / (float)cellarSize * 100;
                RaiseProgress(this, "Server->receiveCellar(" + String.valueOf((int)percent) + "%)", (int)percent);
                                
                if (counter >= cellarSize)
                    break;
                
                // Pauses 10 ms between chunks, so a large file takes at least that long per 1 KB
                // read.
                Thread.sleep(10);
            }
            out.close();
            if (counter < cellarSize)
                throw new IOException("Cave reçue incomplète.");
            ret = true;
        } 
        catch (Exception ex) 
        {   
            onDebug(engine, "Server->receiveCellar(), " + ex.toString());
            
            onError(this, ex);
            ex.printStackTrace();
        }
        
        // Progress jumps to 100 even when the transfer failed, so a progress display is always
        // closed off.
        RaiseProgress(this, "", 100);
        return ret;
    }
    
    
    /**
     * Static, so every Server instance shares this port and temporary file path; the path is
     * relative to the working directory.
     */
    private static int port = 62000;
    private static boolean DEBUG = true;
    private static String tempDbPath = "tempDb.db";
    
    private ServerListener listener;
    public void setListener(ServerListener listener)
    {
        this.listener = listener;
        printDebug("setListener()");
    }
    
    private void printDebug(String message)
    {
        if (DEBUG)
            System.out.println(message);
    }
    
       
    private ServerSocket server = null;
    private Socket socket = null;
    
    private DataInputStream reader = null;
    private BufferedWriter writer = null;
    
    private ProgressListener progressListener;
    
    // SERVER INTERFACE
    public void onError(Server server, Exception ex)
    {
        if (listener != null) 
        {
        final Server sender = server;
        final Exception eEx = ex;
          SwingUtilities.invokeLater(new Runnable()
             {
                 public void run() 
                {
                    listener.onError(sender, eEx);
                }
             });
        }
    }

    public void onConnect(Server server) 
    {
        if (listener != null) 
        {
            final Server sender = server;
            SwingUtilities.invokeLater(new Runnable()
            {
                public void run() 
                {
                    listener.onConnect(sender);
                }
            });
        }
    }
    
    public void onDisconnect(Server server, int status)
    {
        if (listener != null) 
        {
        final Server sender = server;
        final int eStatus = status;
            SwingUtilities.invokeLater(new Runnable()
               {
                public void run() 
                {
                    listener.onDisconnect(sender, eStatus);
                }
               });
        }
    }
    
    public void onMessage(Server server, int messageId)
    {
        if (listener != null) 
        {
        final Server sender = server;
        final int eMessageId = messageId;
            SwingUtilities.invokeLater(new Runnable()
               {
                public void run() 
                {
                    listener.onMessage(sender, eMessageId);
                }
               });
        }
    }
    
    /**
     * Unlike the other callbacks, it also prints the message to standard output, even when no
     * listener is set.
     */
    public void onDebug(SyncEngine engine, String message)
    {
        if (listener != null) 
        {
        final SyncEngine sender = engine;
        final String eMessage = message;
            SwingUtilities.invokeLater(new Runnable()
            {
                public void run() 
                {
                    listener.onDebug(sender, eMessage);
                }
            });
        }
        
        System.out.println(message);
    }
    //////////////////////
    
    
    
    // PROGRESS INTERFACE
    public void setProgressListener(ProgressListener listener)
    {
        this.progressListener = listener;
    }
    
    /**
     * Receives progress both from this server's transfers and, through setSyncEngine, from the
     * engine, and forwards it unchanged on the Swing event thread.
     */
    public void RaiseProgress(Object sender, String message, int percent)
    {
        if (progressListener != null) 
        {
        final String sMessage = message;
        final int sPercent = percent;
        final Object sSender = sender;
            SwingUtilities.invokeLater(new Runnable()
               {
                public void run() 
                {
                    progressListener.RaiseProgress(sSender, sMessage, sPercent);
                }
               });
        }
    }
    //////////////////////
}
