/*
 * Build step (run by the aapt execution in pom.xml): writes res/values/public.xml and ids.xml from
 * the given R.java, so that aapt gives every resource that exists the id R.java fixes for it.
 * Usage: java build/PublicXml.java R.java resDir
 */
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PublicXml {
    public static void main(String[] args) throws IOException {
        String r = Files.readString(new File(args[0]).toPath());
        File res = new File(args[1]);
        File values = new File(res, "values");
        Set<String> existing = new HashSet<>();
        Pattern valuePattern = Pattern.compile("<(string|color|dimen|string-array|style|attr|item type=\"(\\w+)\")\\s+name=\"([\\w.]+)\"");
        for (File dir : res.listFiles()) {
            String type = dir.getName().split("-")[0];
            for (File f : dir.listFiles()) {
                String name = f.getName();
                if (type.equals("values")) {
                    Matcher m = valuePattern.matcher(Files.readString(f.toPath()));
                    while (m.find()) {
                        String tag = m.group(2) != null ? m.group(2) : m.group(1).replace("string-array", "array");
                        existing.add(tag + "/" + m.group(3).replace('.', '_'));
                    }
                } else {
                    existing.add(type + "/" + name.substring(0, name.indexOf('.')));
                }
            }
        }
        StringBuilder pub = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n");
        StringBuilder ids = new StringBuilder(pub);
        Matcher type = Pattern.compile("static final class (\\w+) \\{(.*?)\\}", Pattern.DOTALL).matcher(r);
        while (type.find()) {
            Matcher field = Pattern.compile("int (\\w+)=(0x\\w+);").matcher(type.group(2));
            while (field.find()) {
                String t = type.group(1), name = field.group(1);
                if (t.equals("id")) {
                    ids.append("    <item type=\"id\" name=\"" + name + "\"/>\n");
                } else if (!existing.contains(t + "/" + name)) {
                    continue;
                }
                pub.append("    <public type=\"" + t + "\" name=\"" + name + "\" id=\"" + field.group(2) + "\"/>\n");
            }
        }
        Files.writeString(new File(values, "public.xml").toPath(), pub + "</resources>\n", StandardCharsets.UTF_8);
        Files.writeString(new File(values, "ids.xml").toPath(), ids + "</resources>\n", StandardCharsets.UTF_8);
    }
}
