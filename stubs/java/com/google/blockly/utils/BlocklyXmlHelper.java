// Stand-in for the Blockly Android library's BlocklyXmlHelper: reads and writes Blockly XML
// (<xml><variables/><block type id x y><field/><value/><statement/><next/></block></xml>) and
// reads toolbox XML into a small element tree.
package com.google.blockly.utils;

import android.util.Xml;

import com.google.blockly.model.Block;
import com.google.blockly.model.BlockFactory;
import com.google.blockly.model.BlocklySerializerException;
import com.google.blockly.model.Field;
import com.google.blockly.model.FieldLabel;
import com.google.blockly.model.Input;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.Reader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class BlocklyXmlHelper {
    private static final String XML_NAMESPACE = "https://developers.google.com/blockly/xml";

    private BlocklyXmlHelper() {
    }

    /** One XML element: its name, attributes, child elements and text. */
    public static class XmlElement {
        public final String name;
        public final Map<String, String> attributes = new LinkedHashMap<>();
        public final List<XmlElement> children = new ArrayList<>();
        public String text = "";

        XmlElement(String name) {
            this.name = name;
        }

        public String attr(String key) {
            return attributes.get(key);
        }
    }

    public static XmlElement parse(String xml) throws BlockLoadingException {
        return parse(new StringReader(xml));
    }

    public static XmlElement parse(InputStream in) throws BlockLoadingException {
        return parse(new InputStreamReader(in, StandardCharsets.UTF_8));
    }

    private static XmlElement parse(Reader reader) throws BlockLoadingException {
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(reader);
            List<XmlElement> stack = new ArrayList<>();
            XmlElement root = null;
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG) {
                    XmlElement element = new XmlElement(parser.getName());
                    for (int i = 0; i < parser.getAttributeCount(); i++) {
                        element.attributes.put(parser.getAttributeName(i), parser.getAttributeValue(i));
                    }
                    if (stack.isEmpty()) {
                        root = element;
                    } else {
                        stack.get(stack.size() - 1).children.add(element);
                    }
                    stack.add(element);
                } else if (event == XmlPullParser.TEXT && !stack.isEmpty()) {
                    stack.get(stack.size() - 1).text += parser.getText();
                } else if (event == XmlPullParser.END_TAG) {
                    stack.remove(stack.size() - 1);
                }
            }
            if (root == null) throw new BlockLoadingException("Empty XML");
            return root;
        } catch (XmlPullParserException | IOException e) {
            throw new BlockLoadingException("Invalid XML", e);
        }
    }

    /** Reads the root blocks of a workspace; variable names are added to variablesOut. */
    public static List<Block> loadFromXml(String xml, BlockFactory factory, List<String> variablesOut)
            throws BlockLoadingException {
        XmlElement root = parse(xml);
        List<Block> blocks = new ArrayList<>();
        for (XmlElement child : root.children) {
            if (child.name.equals("variables")) {
                for (XmlElement variable : child.children) {
                    String name = variable.text.trim();
                    if (variablesOut != null && !name.isEmpty() && !variablesOut.contains(name)) {
                        variablesOut.add(name);
                    }
                }
            } else if (child.name.equals("block") || child.name.equals("shadow")) {
                Block block = buildBlock(child, factory);
                block.setPosition(parseFloat(child.attr("x")), parseFloat(child.attr("y")));
                blocks.add(block);
            }
        }
        return blocks;
    }

    /** Makes a block (with everything plugged into it) from a block or shadow element. */
    public static Block buildBlock(XmlElement element, BlockFactory factory) throws BlockLoadingException {
        String type = element.attr("type");
        if (type == null) throw new BlockLoadingException("<" + element.name + "> without type");
        Block block = factory.obtainBlock(type, element.attr("id"));
        block.setShadow(element.name.equals("shadow"));
        for (XmlElement child : element.children) {
            String name = child.attr("name");
            switch (child.name) {
                case "field":
                    Field field = name == null ? null : block.getFieldByName(name);
                    if (field != null) field.setFromString(child.text);
                    break;
                case "value":
                case "statement":
                    Input input = name == null ? null : block.getInputByName(name);
                    if (input == null) break;
                    for (XmlElement target : child.children) {
                        if (target.name.equals("block") || target.name.equals("shadow")) {
                            input.connect(buildBlock(target, factory));
                        }
                    }
                    break;
                case "next":
                    for (XmlElement target : child.children) {
                        if (target.name.equals("block")) block.setNextBlock(buildBlock(target, factory));
                    }
                    break;
                default:
                    // mutations and comments are not kept by this stand-in
            }
        }
        return block;
    }

    private static float parseFloat(String text) {
        try {
            return text == null ? 0 : Float.parseFloat(text);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public static void writeToXml(List<Block> roots, List<String> variables, OutputStream out)
            throws BlocklySerializerException {
        try {
            XmlSerializer serializer = Xml.newSerializer();
            serializer.setOutput(out, "UTF-8");
            serializer.startTag(null, "xml");
            serializer.attribute(null, "xmlns", XML_NAMESPACE);
            if (variables != null && !variables.isEmpty()) {
                serializer.startTag(null, "variables");
                for (String variable : variables) {
                    serializer.startTag(null, "variable").attribute(null, "id", variable)
                            .text(variable).endTag(null, "variable");
                }
                serializer.endTag(null, "variables");
            }
            for (Block block : roots) {
                writeBlock(serializer, block, true);
            }
            serializer.endTag(null, "xml");
            serializer.flush();
        } catch (IOException | RuntimeException e) {
            throw new BlocklySerializerException("Cannot write workspace XML", e);
        }
    }

    private static void writeBlock(XmlSerializer serializer, Block block, boolean root) throws IOException {
        String tag = block.isShadow() ? "shadow" : "block";
        serializer.startTag(null, tag);
        serializer.attribute(null, "type", block.getType());
        serializer.attribute(null, "id", block.getId());
        if (root) {
            serializer.attribute(null, "x", Integer.toString(Math.round(block.getX())));
            serializer.attribute(null, "y", Integer.toString(Math.round(block.getY())));
        }
        for (Input input : block.getInputs()) {
            for (Field field : input.getFields()) {
                if (field instanceof FieldLabel || field.getName() == null || field.getName().isEmpty()) continue;
                serializer.startTag(null, "field").attribute(null, "name", field.getName())
                        .text(field.getSerializedValue()).endTag(null, "field");
            }
        }
        for (Input input : block.getInputs()) {
            if (input.getType() == Input.TYPE_DUMMY) continue;
            Block shadow = input.getConnectedShadow();
            Block real = input.getRealConnectedBlock();
            if (shadow == null && real == null) continue;
            String inputTag = input.getType() == Input.TYPE_VALUE ? "value" : "statement";
            serializer.startTag(null, inputTag).attribute(null, "name", input.getName());
            if (shadow != null) writeBlock(serializer, shadow, false);
            if (real != null) writeBlock(serializer, real, false);
            serializer.endTag(null, inputTag);
        }
        if (block.getNextBlock() != null) {
            serializer.startTag(null, "next");
            writeBlock(serializer, block.getNextBlock(), false);
            serializer.endTag(null, "next");
        }
        serializer.endTag(null, tag);
    }
}
