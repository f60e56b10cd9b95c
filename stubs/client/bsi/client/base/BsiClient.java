/*
 * Stand-in for the client application that the launcher starts. It writes the arguments and the
 * -D properties it was started with to bsi_client_args.txt in its working directory, and prints
 * them. The setup script builds it into a signed jar.
 */
package bsi.client.base;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

public class BsiClient {

    public static void main(String[] args) throws IOException {
        List<String> lines = new ArrayList<>();
        for (String arg : args) {
            lines.add("arg " + arg);
        }
        for (String vmArg : ManagementFactory.getRuntimeMXBean().getInputArguments()) {
            if (vmArg.startsWith("-D") || vmArg.startsWith("-X")) {
                lines.add("vm " + vmArg);
            }
        }
        Files.write(Paths.get("bsi_client_args.txt"), lines);
        lines.forEach(System.out::println);
    }
}
