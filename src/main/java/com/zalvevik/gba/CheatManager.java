/*
 * Keeps the cheat list for one game, stored as XML in a ".cht" file, and mirrors it into every
 * attached Console. The list is read lazily by getCheats and written back only by save. Each
 * Console holds the codes of all cheats flattened in list order, so a cheat's codes start after
 * the code counts of all cheats before it. Enabling or disabling a cheat toggles its slots in
 * place, while removals and code changes clear each console and add everything again.
 */
package com.zalvevik.gba;

import android.util.Xml;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xmlpull.v1.XmlSerializer;

/**
 * 金手指管理器
 */
public final class CheatManager {

    /**
     * Built from the constructor argument, e.g. name "game" gives game.cht in the cheat directory.
     */
    private final File file;
    /**
     * Null until getCheats loads it. addCheat, removeCheat, updateCheat, setCheatEnabled and save
     * read the field directly, so the list must be loaded first; attachConsole does this through
     * applyAllCheats.
     */
    private List<Cheat> cheats;
    /**
     * Consoles currently receiving cheat codes; each gets the whole list when attached.
     */
    private final ArrayList<Console> consoles = new ArrayList<>();

    public CheatManager(String name) {
        file = new File(StorageDirs.cheatDir(), name + ".cht");
    }

    /**
     * Sends every code of the cheat to the console in array order and ORs together what addCheat
     * returns, so a bit set by any one code survives in the result.
     */
    private int addCheatCodes(Console console, Cheat cheat) {
        int result = 0;
        for (int i = 0; i < cheat.codes.length; i++) {
            result |= console.addCheat(cheat.codes[i], cheat.type, cheat.enabled);
        }
        return result;
    }

    /**
     * If parsing fails partway, the cheats collected before the failure are still returned.
     */
    private static List<Cheat> readCheats(File file) {
        List<Cheat> list = new ArrayList<Cheat>();
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // Refuse DTDs so the cheat file cannot pull in external entities
            try {
                factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            } catch (ParserConfigurationException e) {
            }
            factory.setExpandEntityReferences(false);
            DocumentBuilder builder = factory.newDocumentBuilder();
            Document doc = builder.parse(file);
            Element root = doc.getDocumentElement();
            // getElementsByTagName matches cheat elements at any depth below the root, in document
            // order.
            NodeList xmlCheats = root.getElementsByTagName("cheat");
            for (int i = 0; i < xmlCheats.getLength(); i++) {
                Element xmlCheat = (Element) xmlCheats.item(i);
                Cheat cheat = new Cheat();
                // Only an exact "false" disables a cheat. A missing attribute reads as an empty
                // string and leaves the cheat enabled, which matches writeCheats omitting the
                // attribute for enabled cheats.
                cheat.enabled = !"false".equals(xmlCheat.getAttribute("enabled"));
                cheat.type = xmlCheat.getAttribute("type");
                cheat.name = xmlCheat.getAttribute("name");
                NodeList xmlCodes = xmlCheat.getElementsByTagName("code");
                cheat.codes = new String[xmlCodes.getLength()];
                for (int j = 0; j < cheat.codes.length; j++) {
                    // A code element without text reads as an empty code.
                    cheat.codes[j] = xmlCodes.item(j).getTextContent();
                }
                // only allow non-empty cheats to be read
                if (cheat.codes.length > 0) {
                    list.add(cheat);
                }
            }
        } catch (FileNotFoundException e) {
            // A missing cheat file just means there are no cheats.
        } catch (Exception e) {
            e.printStackTrace();
        }
        return list;
    }

    /**
     * Toggles in place the console slots that belong to the cheat at index. Example: if earlier
     * cheats hold 2 and 3 codes, a cheat at index 2 with 2 codes uses slots 5 and 6.
     */
    private void enableCheats(Console console, int index, Cheat cheat) {
        int codeStart = countCodesBefore(index);
        for (int i = 0; i < cheat.codes.length; i++) {
            console.enableCheat(codeStart + i, cheat.enabled);
        }
    }

    /**
     * An empty list deletes the file rather than writing an empty root, so a later read finds no
     * file and yields no cheats.
     */
    private static void writeCheats(File file, List<Cheat> list) {
        if (list.size() == 0) {
            file.delete();
            return;
        }
        BufferedOutputStream out = null;
        try {
            out = new BufferedOutputStream(new FileOutputStream(file));
            XmlSerializer xml = Xml.newSerializer();
            try {
                // If the serializer rejects the indent feature, the output is written unindented.
                xml.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);
            } catch (IllegalStateException ex) {
            }
            xml.setOutput(out, "UTF-8");
            xml.startDocument(null, null);
            xml.startTag(null, "cheats");
            for (Cheat cheat : list) {
                xml.startTag(null, "cheat");
                xml.attribute(null, "type", cheat.type);
                // name and enabled are written only when they differ from what readCheats assumes
                // for an absent attribute.
                if (cheat.name != null && cheat.name.length() > 0) {
                    xml.attribute(null, "name", cheat.name);
                }
                if (!cheat.enabled) {
                    xml.attribute(null, "enabled", "false");
                }
                for (String code : cheat.codes) {
                    xml.startTag(null, "code").text(code).endTag(null, "code");
                }
                xml.endTag(null, "cheat");
            }
            xml.endTag(null, "cheats");
            xml.endDocument();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (out != null) {
                    out.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Sums the code counts of cheats 0 to index-1. Because applyAllCheats adds codes in list
     * order, this sum is the first console slot of the cheat at index.
     */
    private int countCodesBefore(int index) {
        int result = 0;
        for (int i = 0; i < index; i++) {
            result += cheats.get(i).codes.length;
        }
        return result;
    }

    /**
     * Rebuilds the console from scratch so that slot positions match list order again after a
     * removal or a change in codes.
     */
    private void applyAllCheats(Console console) {
        console.clearCheats();
        List<Cheat> list = getCheats();
        for (int i = 0; i < list.size(); i++) {
            addCheatCodes(console, list.get(i));
        }
    }

    /**
     * Appends at the end, so the new codes land after all existing slots and no rebuild is needed.
     * The result ORs addCheatCodes over all consoles and is 0 when none is attached.
     */
    public int addCheat(Cheat cheat) {
        cheats.add(cheat);
        int result = 0;
        for (Console console : consoles) {
            result |= addCheatCodes(console, cheat);
        }
        return result;
    }

    /**
     * Clears the cheats from every console and forgets the consoles; the loaded list is kept.
     */
    public void clearAll() {
        for (Console console : consoles) {
            console.clearCheats();
        }
        consoles.clear();
    }

    /**
     * Removing a cheat shifts the slots of every later cheat, hence the full rebuild on each
     * console.
     */
    public void removeCheat(int index) {
        cheats.remove(index);
        for (Console console : consoles) {
            applyAllCheats(console);
        }
    }

    /**
     * The name is always copied, but equals compares only type and codes, so a rename alone leaves
     * the consoles untouched. The enabled flag of target is kept.
     */
    public void updateCheat(int index, Cheat cheat) {
        Cheat target = cheats.get(index);
        target.name = cheat.name;
        if (!target.equals(cheat)) {
            target.type = cheat.type;
            target.codes = cheat.codes;
            for (Console console : consoles) {
                applyAllCheats(console);
            }
        }
    }

    /**
     * The code count does not change, so the slots are toggled in place instead of rebuilt.
     */
    public void setCheatEnabled(int index, boolean enabled) {
        Cheat cheat = cheats.get(index);
        if (cheat.enabled != enabled) {
            cheat.enabled = enabled;
            for (Console console : consoles) {
                enableCheats(console, index, cheat);
            }
        }
    }

    /**
     * applyAllCheats also loads the list if it has not been read yet.
     */
    public void attachConsole(Console console) {
        consoles.add(console);
        applyAllCheats(console);
    }

    /**
     * The console's cheats are cleared even if it was never attached.
     */
    public void detachConsole(Console console) {
        console.clearCheats();
        consoles.remove(console);
    }

    public boolean hasConsoles() {
        return consoles.size() > 0;
    }

    public List<Cheat> getCheats() {
        if (cheats == null) {
            cheats = readCheats(file);
        }
        return cheats;
    }

    /**
     * Writes the in-memory list; an empty list removes the file.
     */
    public void save() {
        writeCheats(file, cheats);
    }

    /**
     * 金手指对象
     */
    public static final class Cheat {

        // 金手指类型
        String type;

        // 是否启用标志位
        boolean enabled;

        // 金手指名称
        String name;

        // 金手指代码
        String[] codes;

        /**
         * Two cheats are equal when the type matches and the codes match element by element in the
         * same order. name and enabled are ignored, and updateCheat relies on this.
         */
        @Override
        public boolean equals(Object obj) {
            Cheat that = (Cheat) obj;
            if (!type.equals(that.type) || codes.length != that.codes.length) {
                return false;
            }
            for (int i = 0; i < codes.length; i++) {
                if (!codes[i].equals(that.codes[i])) {
                    return false;
                }
            }
            return true;
        }

        /**
         * Shows the name when it is set; otherwise shows the first code, followed by " ..." when
         * more codes follow. Example: codes {"A", "B"} with no name give "A ...".
         */
        @Override
        public String toString() {
            String result;
            if (name != null && name.length() > 0) {
                result = name;
            } else {
                result = codes[0];
                if (codes.length > 1) {
                    result += " ...";
                }
            }
            return result;
        }
    }
}
