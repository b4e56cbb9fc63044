/*
 * Example: installs the solriLorKM provider and prints the services it announces. If the HSM
 * stand-in holds no security world, it first initialises one with a single administrator card
 * ("admin", no pass phrase) put into slot 0 of module 1. Then it makes an AES key in the world with
 * the provider (module protection), encrypts one line with it and decrypts it again.
 * Run with: mvn -B -q test-compile exec:java -Dcom.solrilor.provider.announcemode=on
 */
import com.solrilor.km.nfkm.CmdCallBack;
import com.solrilor.km.nfkm.SWInitialiseParams;
import com.solrilor.km.nfkm.SecurityWorld;
import com.solrilor.km.nfkm.Slot;
import com.solrilor.nfast.hsm.CardCommands;
import com.solrilor.provider.Utils;
import com.solrilor.provider.km.solriLorKM;

import java.security.Provider;
import java.security.Security;
import java.util.Iterator;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

public class Example {
    public static void main(String[] args) throws Exception {
        SecurityWorld sw = new SecurityWorld();
        if (!sw.isInitialised()) {
            System.out.println("Initialising a security world with one administrator card");
            sw.initialise(sw.getModule(1), new SWInitialiseParams(), new CmdCallBack() {
                public boolean insertCard(Slot slot, String prompt) {
                    // On the stand-in, putting a card into a slot is naming its card file there.
                    CardCommands.insert(slot.getModule().getID().value, slot.getID().value, "admin");
                    return true;
                }
                public String newPassPhrase(String prompt) {
                    return "";
                }
                public String passPhrase(String prompt) {
                    return "";
                }
            });
        }

        System.setProperty("protect", "module");
        Security.addProvider(new solriLorKM());
        Provider p = Security.getProvider("solriLorKM");
        System.out.println(p.getName() + " " + p.getInfo());
        Iterator<Provider.Service> it = p.getServices().iterator();
        while (it.hasNext()) {
            Provider.Service s = it.next();
            System.out.println("  " + s.getType() + "." + s.getAlgorithm());
        }

        SecretKey key = KeyGenerator.getInstance("AES", "solriLorKM").generateKey();
        Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding", "solriLorKM");
        c.init(Cipher.ENCRYPT_MODE, key);
        byte[] ct = c.doFinal("Hello from the security world.".getBytes("UTF-8"));
        System.out.println("encrypted: " + Utils.bin2Hex(ct));
        c.init(Cipher.DECRYPT_MODE, key, c.getParameters());
        System.out.println("decrypted: " + new String(c.doFinal(ct), "UTF-8"));
    }
}
