// Stand-in for the Blockly Android library's BlockFactory: holds the block definitions read from
// the app's block JSON assets and makes blocks from them. The fork's field types (field_matrix)
// are registered here.
package com.google.blockly.model;

import android.graphics.Color;

import com.google.blockly.utils.BlockLoadingException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BlockFactory {
    private static final Pattern ARG_TOKEN = Pattern.compile("%(\\d+)");

    private final Map<String, JSONObject> mDefinitions = new LinkedHashMap<>();

    public void clear() {
        mDefinitions.clear();
    }

    public boolean hasBlockType(String type) {
        return mDefinitions.containsKey(type);
    }

    /** Reads a JSON array of block definitions (or a single definition object). */
    public void addJsonDefinitions(InputStream in) throws IOException, BlockLoadingException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] chunk = new byte[8192];
        int n;
        while ((n = in.read(chunk)) > 0) buffer.write(chunk, 0, n);
        String text = new String(buffer.toByteArray(), StandardCharsets.UTF_8).trim();
        try {
            if (text.startsWith("[")) {
                JSONArray array = new JSONArray(text);
                for (int i = 0; i < array.length(); i++) addDefinition(array.getJSONObject(i));
            } else {
                addDefinition(new JSONObject(text));
            }
        } catch (JSONException e) {
            throw new BlockLoadingException("Invalid block definition JSON", e);
        }
    }

    public void addDefinition(JSONObject definition) throws BlockLoadingException {
        String type = definition.optString("type");
        if (type.isEmpty()) {
            throw new BlockLoadingException("Block definition has no \"type\": " + definition);
        }
        mDefinitions.put(type, definition);
    }

    /** A new block of the given type; a null id gets a fresh one. */
    public Block obtainBlock(String type, String id) throws BlockLoadingException {
        JSONObject def = mDefinitions.get(type);
        if (def == null) {
            throw new BlockLoadingException("Unknown block type \"" + type + "\"");
        }
        List<Input> inputs = new ArrayList<>();
        for (int m = 0; def.has("message" + m); m++) {
            buildInputs(def.optString("message" + m), def.optJSONArray("args" + m), inputs);
        }
        return new Block(id == null || id.isEmpty() ? UUID.randomUUID().toString() : id, type, inputs,
                def.has("output"), def.has("previousStatement"), def.has("nextStatement"),
                parseColor(def.opt("colour")), def.optBoolean("inputsInline", false));
    }

    private void buildInputs(String message, JSONArray args, List<Input> inputs) throws BlockLoadingException {
        List<Field> fields = new ArrayList<>();
        Matcher matcher = ARG_TOKEN.matcher(message);
        int last = 0;
        while (matcher.find()) {
            addLabel(message.substring(last, matcher.start()), fields);
            last = matcher.end();
            int index = Integer.parseInt(matcher.group(1)) - 1;
            JSONObject arg = args == null ? null : args.optJSONObject(index);
            if (arg == null) {
                throw new BlockLoadingException("Message \"" + message + "\" has no argument %" + (index + 1));
            }
            String argType = arg.optString("type");
            switch (argType) {
                case "input_value":
                case "input_statement":
                case "input_dummy":
                    int inputType = argType.equals("input_value") ? Input.TYPE_VALUE
                            : argType.equals("input_statement") ? Input.TYPE_STATEMENT : Input.TYPE_DUMMY;
                    inputs.add(new Input(arg.optString("name"), inputType, fields));
                    fields = new ArrayList<>();
                    break;
                default:
                    Field field = buildField(arg);
                    if (field != null) fields.add(field);
            }
        }
        addLabel(message.substring(last), fields);
        if (!fields.isEmpty()) {
            inputs.add(new Input("", Input.TYPE_DUMMY, fields));
        }
    }

    private static void addLabel(String text, List<Field> fields) {
        text = text.trim();
        if (!text.isEmpty()) fields.add(new FieldLabel(null, text));
    }

    private Field buildField(JSONObject arg) throws BlockLoadingException {
        String name = arg.optString("name");
        switch (arg.optString("type")) {
            case "field_label":
                return new FieldLabel(name, arg.optString("text"));
            case "field_input":
                return new FieldInput(name, arg.optString("text"), arg.optString("input", "text"));
            case "field_number":
                return new FieldNumber(name, arg.optDouble("value", 0),
                        arg.optDouble("min", Double.NEGATIVE_INFINITY),
                        arg.optDouble("max", Double.POSITIVE_INFINITY), arg.optDouble("precision", 0));
            case "field_dropdown":
                return buildDropdown(name, arg.optJSONArray("options"));
            case "field_checkbox":
                return new FieldCheckbox(name, arg.optBoolean("checked", false));
            case "field_colour":
                return new FieldColor(name, parseColor(arg.optString("colour", "#ff0000")));
            case "field_variable":
                return new FieldVariable(name, arg.optString("variable", "item"));
            case "field_matrix":
                return FieldMatrix.fromJson(arg);
            case "field_image":
                String alt = arg.optString("alt");
                return alt.isEmpty() ? null : new FieldLabel(name, alt);
            default:
                JSONObject fallback = arg.optJSONObject("alt");
                if (fallback != null) return buildField(fallback);
                throw new BlockLoadingException("Unknown field type \"" + arg.optString("type") + "\"");
        }
    }

    private static FieldDropdown buildDropdown(String name, JSONArray options) throws BlockLoadingException {
        if (options == null || options.length() == 0) {
            throw new BlockLoadingException("field_dropdown \"" + name + "\" has no options");
        }
        List<FieldDropdown.Option> list = new ArrayList<>();
        for (int i = 0; i < options.length(); i++) {
            JSONArray pair = options.optJSONArray(i);
            if (pair == null || pair.length() < 2) {
                throw new BlockLoadingException("field_dropdown \"" + name + "\" has a bad option " + options.opt(i));
            }
            Object shown = pair.opt(0);
            String display = shown instanceof JSONObject ? ((JSONObject) shown).optString("alt") : String.valueOf(shown);
            list.add(new FieldDropdown.Option(pair.optString(1), display));
        }
        return new FieldDropdown(name, list);
    }

    /** A hue (0-360, as number or text) or a "#rrggbb" colour, as an ARGB int. */
    public static int parseColor(Object colour) {
        if (colour == null) return Color.GRAY;
        String text = String.valueOf(colour).trim();
        if (text.startsWith("#")) {
            try {
                return Color.parseColor(text);
            } catch (IllegalArgumentException e) {
                return Color.GRAY;
            }
        }
        try {
            float hue = Float.parseFloat(text) % 360f;
            return Color.HSVToColor(new float[]{hue < 0 ? hue + 360f : hue, 0.45f, 0.65f});
        } catch (NumberFormatException e) {
            return Color.GRAY;
        }
    }
}
