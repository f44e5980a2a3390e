// Stand-in for the name server that names the app's upload server: a small UDP DNS server on loopback that answers
// CNAME lookups from its own records (PlupApplication points dnsjava at it through PlupConfig.DNS_SERVER and DNS_PORT).
package servers;

import org.xbill.DNS.CNAMERecord;
import org.xbill.DNS.DClass;
import org.xbill.DNS.Flags;
import org.xbill.DNS.Message;
import org.xbill.DNS.Name;
import org.xbill.DNS.Rcode;
import org.xbill.DNS.Section;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Arrays;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class LocalDnsServer {

    /** Host name -> the name its CNAME record points at, both without the final dot. */
    public static final Map<String, String> cnames = new ConcurrentHashMap<>();
    private static DatagramSocket socket;

    /** Starts on the given loopback port once; later calls do nothing. */
    public static synchronized void start(int port) throws IOException {
        if (socket != null) return;
        final DatagramSocket s = new DatagramSocket(port, InetAddress.getByName("127.0.0.1"));
        socket = s;
        Thread t = new Thread("LocalDnsServer") {
            @Override
            public void run() {
                for (DatagramPacket p = new DatagramPacket(new byte[512], 512); ; p.setLength(512)) {
                    try {
                        s.receive(p);
                        byte[] answer = answer(Arrays.copyOf(p.getData(), p.getLength()));
                        s.send(new DatagramPacket(answer, answer.length, p.getSocketAddress()));
                    } catch (IOException e) {
                        // a query that can't be read gets no answer
                    }
                }
            }
        };
        t.setDaemon(true);
        t.start();
    }

    /** The CNAME record of the asked name, with no time to live (nothing caches it), or "no such name". */
    static byte[] answer(byte[] query) throws IOException {
        Message q = new Message(query);
        Message r = new Message(q.getHeader().getID());
        r.getHeader().setFlag(Flags.QR);
        r.getHeader().setFlag(Flags.AA);
        r.addRecord(q.getQuestion(), Section.QUESTION);
        Name asked = q.getQuestion().getName();
        String target = cnames.get(asked.toString(true).toLowerCase(Locale.US));
        if (target != null) {
            r.addRecord(new CNAMERecord(asked, DClass.IN, 0, Name.fromString(target + ".")), Section.ANSWER);
        } else {
            r.getHeader().setRcode(Rcode.NXDOMAIN);
        }
        return r.toWire();
    }
}
