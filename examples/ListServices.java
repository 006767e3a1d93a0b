/*
 * Installs the IBMJCEFIPS provider, then looks it up again by name and prints the type, algorithm
 * and implementing class of every service it registers, one per line.
 */
import java.security.Provider;
import java.security.Security;

import com.ibm.crypto.fips.provider.IBMJCEFIPS;

/** Adds the provider after the JDK's own providers and prints the services it serves. */
public class ListServices {

    public static void main(String[] args) {
        Provider provider = new IBMJCEFIPS();
        Security.addProvider(provider);
        for (Provider.Service service : Security.getProvider(provider.getName()).getServices())
            System.out.println(service.getType() + " " + service.getAlgorithm() + " " + service.getClassName());
    }
}
