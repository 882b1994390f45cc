// Stand-in for the Blockly Android library's CodeGeneratorManager: runs the app's generator
// scripts (JavaScript assets) over a workspace in a Rhino JavaScript engine on a background
// thread. The scripts register per block type in Blockly.JavaScript (or Blockly.JavaScript.forBlock)
// against the small generator core below: block.getFieldValue / getInputTargetBlock /
// getNextBlock, Blockly.JavaScript.valueToCode / statementToCode / prefixLines / ORDER_*.
package com.google.blockly.android.codegen;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.blockly.model.Block;
import com.google.blockly.model.Field;
import com.google.blockly.model.FieldLabel;
import com.google.blockly.model.Input;
import com.google.blockly.model.Workspace;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.mozilla.javascript.ScriptableObject;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class CodeGeneratorManager {
    private static final String TAG = "CodeGeneratorManager";

    static final String GENERATOR_CORE = ""
            + "var Blockly = {};\n"
            + "Blockly.Block_ = function(json, parent) {\n"
            + "  this.json_ = json; this.type = json.type; this.id = json.id; this.parent_ = parent || null;\n"
            + "};\n"
            + "Blockly.Block_.prototype.getFieldValue = function(name) {\n"
            + "  var f = this.json_.fields || {}; return name in f ? f[name] : null;\n"
            + "};\n"
            + "Blockly.Block_.prototype.getInputTargetBlock = function(name) {\n"
            + "  var i = this.json_.inputs && this.json_.inputs[name]; if (!i) return null;\n"
            + "  var t = i.block || i.shadow; return t ? new Blockly.Block_(t, this) : null;\n"
            + "};\n"
            + "Blockly.Block_.prototype.getNextBlock = function() {\n"
            + "  return this.json_.next ? new Blockly.Block_(this.json_.next, this) : null;\n"
            + "};\n"
            + "Blockly.Block_.prototype.getParent = function() { return this.parent_; };\n"
            + "Blockly.Block_.prototype.getRootBlock = function() {\n"
            + "  var b = this; while (b.parent_) b = b.parent_; return b;\n"
            + "};\n"
            + "Blockly.Block_.prototype.isShadow = function() { return !!this.json_.shadow; };\n"
            + "Blockly.Workspace_ = function(json) { this.json_ = json; };\n"
            + "Blockly.Workspace_.prototype.getTopBlocks = function() {\n"
            + "  return (this.json_.blocks || []).map(function(b) { return new Blockly.Block_(b, null); });\n"
            + "};\n"
            + "Blockly.Workspace_.prototype.getAllVariables = function() { return this.json_.variables || []; };\n"
            + "Blockly.Generator = function(name) {\n"
            + "  this.name_ = name; this.INDENT = '  '; this.forBlock = Object.create(null);\n"
            + "  this.definitions_ = Object.create(null);\n"
            + "};\n"
            + "Blockly.Generator.prototype.init = function(workspace) { this.definitions_ = Object.create(null); };\n"
            + "Blockly.Generator.prototype.finish = function(code) {\n"
            + "  var defs = []; for (var k in this.definitions_) defs.push(this.definitions_[k]);\n"
            + "  return defs.length ? defs.join('\\n\\n') + '\\n\\n\\n' + code : code;\n"
            + "};\n"
            + "Blockly.Generator.prototype.scrub_ = function(block, code, thisOnly) {\n"
            + "  var next = block.getNextBlock(); return thisOnly || !next ? code : code + this.blockToCode(next);\n"
            + "};\n"
            + "Blockly.Generator.prototype.blockToCode = function(block) {\n"
            + "  if (!block) return '';\n"
            + "  var fn = this.forBlock[block.type] || this[block.type];\n"
            + "  if (typeof fn != 'function') throw Error('Language \"' + this.name_ +\n"
            + "      '\" does not know how to generate code for block type \"' + block.type + '\".');\n"
            + "  var code = fn.call(block, block, this);\n"
            + "  if (Array.isArray(code)) return [this.scrub_(block, code[0], true), code[1]];\n"
            + "  if (typeof code == 'string') return this.scrub_(block, code, false);\n"
            + "  if (code === null) return '';\n"
            + "  throw SyntaxError('Invalid code generated: ' + code);\n"
            + "};\n"
            + "Blockly.Generator.prototype.valueToCode = function(block, name, outerOrder) {\n"
            + "  var target = block.getInputTargetBlock(name); if (!target) return '';\n"
            + "  var tuple = this.blockToCode(target); if (tuple === '') return '';\n"
            + "  if (!Array.isArray(tuple)) throw TypeError('Expecting tuple from value block: ' + target.type);\n"
            + "  var code = tuple[0], innerOrder = tuple[1];\n"
            + "  if (code && outerOrder <= innerOrder &&\n"
            + "      !(outerOrder == innerOrder && (outerOrder == 0 || outerOrder == 99))) code = '(' + code + ')';\n"
            + "  return code;\n"
            + "};\n"
            + "Blockly.Generator.prototype.statementToCode = function(block, name) {\n"
            + "  var code = this.blockToCode(block.getInputTargetBlock(name));\n"
            + "  if (typeof code != 'string') throw TypeError('Expecting code from statement block');\n"
            + "  return code ? this.prefixLines(code, this.INDENT) : code;\n"
            + "};\n"
            + "Blockly.Generator.prototype.prefixLines = function(text, prefix) {\n"
            + "  return prefix + text.replace(/(?!\\n$)\\n/g, '\\n' + prefix);\n"
            + "};\n"
            + "Blockly.Generator.prototype.quote_ = function(s) {\n"
            + "  return \"'\" + String(s).replace(/\\\\/g, '\\\\\\\\').replace(/\\n/g, '\\\\n').replace(/'/g, \"\\\\'\") + \"'\";\n"
            + "};\n"
            + "Blockly.Generator.prototype.workspaceToCode = function(workspace) {\n"
            + "  this.init(workspace); var code = []; var blocks = workspace.getTopBlocks();\n"
            + "  for (var i = 0; i < blocks.length; i++) {\n"
            + "    var line = this.blockToCode(blocks[i]);\n"
            + "    if (Array.isArray(line)) line = line[0] + ';\\n';\n"
            + "    if (line) code.push(line);\n"
            + "  }\n"
            + "  return this.finish(code.join('\\n'));\n"
            + "};\n"
            + "Blockly.JavaScript = new Blockly.Generator('JavaScript');\n"
            + "(function(g) { var o = {ATOMIC: 0, NEW: 1.1, MEMBER: 1.2, FUNCTION_CALL: 2, INCREMENT: 3,\n"
            + "  DECREMENT: 3, BITWISE_NOT: 4.1, UNARY_PLUS: 4.2, UNARY_NEGATION: 4.3, LOGICAL_NOT: 4.4,\n"
            + "  TYPEOF: 4.5, VOID: 4.6, DELETE: 4.7, EXPONENTIATION: 5.0, MULTIPLICATION: 5.1, DIVISION: 5.2,\n"
            + "  MODULUS: 5.3, SUBTRACTION: 6.1, ADDITION: 6.2, BITWISE_SHIFT: 7, RELATIONAL: 8, IN: 8,\n"
            + "  INSTANCEOF: 8, EQUALITY: 9, BITWISE_AND: 10, BITWISE_XOR: 11, BITWISE_OR: 12,\n"
            + "  LOGICAL_AND: 13, LOGICAL_OR: 14, CONDITIONAL: 15, ASSIGNMENT: 16, COMMA: 18, NONE: 99};\n"
            + "  for (var k in o) g['ORDER_' + k] = o[k]; })(Blockly.JavaScript);\n";

    private final Context mContext;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private final ExecutorService mExecutor = Executors.newSingleThreadExecutor();

    public CodeGeneratorManager(Context context) {
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    /** Tells the callback that generation begins, then runs it and hands the code back on the main thread. */
    public void requestCodeGeneration(CodeGenerationRequest request) {
        CodeGenerationRequest.CodeGeneratorCallback callback = request.getCallback();
        if (callback != null) {
            callback.onCodeGenerationBegin();
        }
        mExecutor.execute(() -> {
            try {
                String code = generate(request);
                if (callback != null) {
                    mMainHandler.post(() -> callback.onFinishCodeGeneration(code));
                }
            } catch (Exception e) {
                Log.e(TAG, "Code generation failed", e);
            }
        });
    }

    /** Runs the generator scripts over the request's workspace and returns the code. */
    public String generate(CodeGenerationRequest request) throws IOException {
        org.mozilla.javascript.Context cx = org.mozilla.javascript.Context.enter();
        try {
            // Android has no class generation at run time: the engine interprets.
            cx.setOptimizationLevel(-1);
            cx.setLanguageVersion(org.mozilla.javascript.Context.VERSION_ES6);
            ScriptableObject scope = cx.initStandardObjects();
            cx.evaluateString(scope, GENERATOR_CORE, "generator_core.js", 1, null);
            for (String path : request.getGeneratorsJsPaths()) {
                try (Reader reader = new InputStreamReader(mContext.getAssets().open(path), StandardCharsets.UTF_8)) {
                    cx.evaluateReader(scope, reader, path, 1, null);
                }
            }
            ScriptableObject.putProperty(scope, "workspaceJson", request.getWorkspaceJson());
            Object result = cx.evaluateString(scope,
                    "Blockly.JavaScript.workspaceToCode(new Blockly.Workspace_(JSON.parse(workspaceJson)))",
                    "request", 1, null);
            return org.mozilla.javascript.Context.toString(result);
        } finally {
            org.mozilla.javascript.Context.exit();
        }
    }

    /** The workspace as the JSON tree the generator core reads. */
    public static String workspaceToJson(Workspace workspace) {
        try {
            JSONArray blocks = new JSONArray();
            for (Block block : workspace.getRootBlocks()) {
                blocks.put(blockToJson(block));
            }
            return new JSONObject().put("blocks", blocks)
                    .put("variables", new JSONArray(workspace.getVariables())).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static JSONObject blockToJson(Block block) throws JSONException {
        JSONObject json = new JSONObject().put("type", block.getType()).put("id", block.getId())
                .put("shadow", block.isShadow());
        JSONObject fields = new JSONObject();
        JSONObject inputs = new JSONObject();
        for (Input input : block.getInputs()) {
            for (Field field : input.getFields()) {
                if (!(field instanceof FieldLabel) && field.getName() != null && !field.getName().isEmpty()) {
                    fields.put(field.getName(), field.getSerializedValue());
                }
            }
            if (input.getType() != Input.TYPE_DUMMY) {
                JSONObject slot = new JSONObject();
                if (input.getRealConnectedBlock() != null) slot.put("block", blockToJson(input.getRealConnectedBlock()));
                if (input.getConnectedShadow() != null) slot.put("shadow", blockToJson(input.getConnectedShadow()));
                inputs.put(input.getName(), slot);
            }
        }
        json.put("fields", fields).put("inputs", inputs);
        if (block.getNextBlock() != null) json.put("next", blockToJson(block.getNextBlock()));
        return json;
    }
}
