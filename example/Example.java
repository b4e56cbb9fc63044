/*
 * Example: installs the solriLorKM provider and prints the services it announces.
 * Run with: mvn -B -q test-compile exec:java
 */
import com.solrilor.provider.km.solriLorKM;

import java.security.Provider;
import java.security.Security;
import java.util.Iterator;

public class Example {
    public static void main(String[] args) throws Exception {
        Security.addProvider(new solriLorKM());
        Provider p = Security.getProvider("solriLorKM");
        System.out.println(p.getName() + " " + p.getInfo());
        Iterator<Provider.Service> it = p.getServices().iterator();
        while (it.hasNext()) {
            Provider.Service s = it.next();
            System.out.println("  " + s.getType() + "." + s.getAlgorithm());
        }
    }
}
