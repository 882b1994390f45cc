package com.daltavex.bitblockly.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.daltavex.bitcore.AppConfig;
import com.daltavex.bitmaker.R;

import org.opencv.android.Utils;
import org.opencv.core.Mat;
import org.opencv.imgproc.Imgproc;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;

import app.scan.ServiceBoundActivity;
import app.util.DialogHelper;
import facedetect.ServiceHelper;
import facerecog.FaceRecognizer;

/**
 * Manages the faces that face recognition (camera operation 7) knows: the model files sit in
 * getModelDir(), each registered face is a "<name>.face" file beside them. A face is added from a
 * photo with exactly the person to register in it, and removed by tapping it.
 */
public class FaceManageActivity extends ServiceBoundActivity {
    private static final int REQUEST_PICK_PHOTO = 1;

    private final ArrayList<String> faceNames = new ArrayList<>();
    private ArrayAdapter<String> adapter;
    private TextView infoText;

    /** Directory of the face models and of the registered faces. */
    public static String getModelDir() {
        return AppConfig.getAiModuleDir() + "/face";
    }

    /** True when both the face detection and the face recognition model are present. */
    public static boolean isModelReady() {
        return new File(getModelDir(), ServiceHelper.MODEL_FILE).isFile()
                && new File(getModelDir(), FaceRecognizer.MODEL_FILE).isFile();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_face_manage);
        setupToolbar(true, 0);
        setTitle(R.string.face_manage);
        new File(getModelDir()).mkdirs();

        infoText = findViewById(R.id.textViewFaceStatus);
        ListView listView = findViewById(R.id.listViewFaces);
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, faceNames);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener((parent, view, position, id) -> confirmDelete(faceNames.get(position)));

        Button addButton = findViewById(R.id.buttonAddFace);
        addButton.setOnClickListener(v -> {
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("image/*");
            startActivityForResult(intent, REQUEST_PICK_PHOTO);
        });
        addButton.setEnabled(isModelReady());
        loadFaces();
    }

    private void loadFaces() {
        faceNames.clear();
        String[] files = new File(getModelDir()).list((dir, name) -> name.endsWith(FaceRecognizer.FACE_SUFFIX));
        if (files != null) {
            Arrays.sort(files);
            for (String f : files) {
                faceNames.add(f.substring(0, f.length() - FaceRecognizer.FACE_SUFFIX.length()));
            }
        }
        adapter.notifyDataSetChanged();
        if (isModelReady()) {
            infoText.setText(getString(R.string.face_count, faceNames.size()));
        } else {
            infoText.setText(getString(R.string.face_model_missing, ServiceHelper.MODEL_FILE,
                    FaceRecognizer.MODEL_FILE, getModelDir()));
        }
    }

    private void confirmDelete(String name) {
        DialogHelper.showQueryDialog(this, getString(R.string.face_delete_query, name), v -> {
            new File(getModelDir(), name + FaceRecognizer.FACE_SUFFIX).delete();
            loadFaces();
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_PICK_PHOTO && resultCode == RESULT_OK && data != null && data.getData() != null) {
            Uri uri = data.getData();
            DialogHelper.showInputDialog(this, getString(R.string.face_add), getString(R.string.face_name), "",
                    new DialogHelper.InputListener() {
                        @Override
                        public void onInput(String value) {
                            registerFace(uri, value.trim());
                        }

                        @Override
                        public void onCancel() {
                        }
                    });
        }
    }

    // Finds the largest face in the photo and stores its features under the given name.
    private void registerFace(Uri uri, String name) {
        if (name.length() == 0 || name.contains("/")) {
            DialogHelper.showToastText(getString(R.string.face_name));
            return;
        }
        Bitmap bitmap;
        try (InputStream in = getContentResolver().openInputStream(uri)) {
            bitmap = BitmapFactory.decodeStream(in);
        } catch (IOException e) {
            bitmap = null;
        }
        if (bitmap == null) {
            DialogHelper.showToastText(getString(R.string.load_file_error));
            return;
        }
        try {
            Mat rgba = new Mat();
            Utils.bitmapToMat(bitmap.copy(Bitmap.Config.ARGB_8888, false), rgba);
            Mat bgr = new Mat();
            Imgproc.cvtColor(rgba, bgr, Imgproc.COLOR_RGBA2BGR);
            Mat faces = new ServiceHelper(getModelDir()).detect(bgr);
            int index = ServiceHelper.largest(faces);
            if (index < 0) {
                DialogHelper.showToastText(getString(R.string.face_not_found));
                return;
            }
            new FaceRecognizer(getModelDir()).register(name, bgr, faces.row(index));
            loadFaces();
        } catch (IOException e) {
            DialogHelper.showTextMessage(this, e.getMessage());
        }
    }
}
