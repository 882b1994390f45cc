// Stand-in for the Blockly Android library's CodeGenerationRequest (as modified for this app): one
// request to turn a workspace into code with the given generator scripts, and the callback that
// is told when the generation begins (the fork's addition) and what code it gave.
package com.google.blockly.android.codegen;

import java.util.ArrayList;
import java.util.List;

public class CodeGenerationRequest {
    public interface CodeGeneratorCallback {
        /** Called on the main thread before the generation starts. */
        void onCodeGenerationBegin();

        /** Called on the main thread with the generated code. */
        void onFinishCodeGeneration(String generatedCode);
    }

    private final String mWorkspaceJson;
    private final List<String> mGeneratorsJsPaths;
    private final CodeGeneratorCallback mCallback;

    /**
     * @param workspaceJson the workspace as made by CodeGeneratorManager.workspaceToJson
     * @param generatorsJsPaths asset paths of the generator scripts, run in this order
     */
    public CodeGenerationRequest(String workspaceJson, List<String> generatorsJsPaths,
                                 CodeGeneratorCallback callback) {
        mWorkspaceJson = workspaceJson;
        mGeneratorsJsPaths = new ArrayList<>(generatorsJsPaths);
        mCallback = callback;
    }

    public String getWorkspaceJson() {
        return mWorkspaceJson;
    }

    public List<String> getGeneratorsJsPaths() {
        return mGeneratorsJsPaths;
    }

    public CodeGeneratorCallback getCallback() {
        return mCallback;
    }
}
