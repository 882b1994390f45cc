/*
 * Shows a grid of product brands that the user can open, add by scanning a QR code, or remove. The
 * backing list always starts with a scan tile at index 0, then brands read from a shared JSON list
 * file, then two fixed built-in entries. A scan (request 111) or a picked photo (request 10,
 * decoded on a worker thread) yields text that handleQrResult passes to openBrand, which either
 * offers to open a known brand or runs addBrand: fetch the brand config, confirm, register with
 * the server, then save files. A long press enables an edit mode whose delete icons drive
 * removeBrand. onCreate builds the adapter, onCreateView wraps it, and only then may reloadBrands
 * run.
 */
package app.selection;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.daltavex.bitmaker.R;
import com.daltavex.bitsensorctrlcenter.BitSensorApplication;
import com.daltavex.bitsensorctrlcenter.start.SplashActivity;
import com.daltavex.bittoy.Brand;
import com.daltavex.bittoy.BrandConfig;
import com.daltavex.zxing.ScanQRCodeActivity;
import com.foamtrace.photopicker.ImageConfig;
import com.foamtrace.photopicker.SelectModel;
import com.foamtrace.photopicker.intent.PhotoPickerIntent;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.hjq.toast.ToastUtils;
import com.nhaarman.listviewanimations.appearance.simple.SwingLeftInAnimationAdapter;

import app.dornevia.web.UserSession;
import app.ui.ViewAnimator2;
import app.util.AppUtils2;
import app.util.AudioHelper;
import app.util.DialogHelper;
import app.util.FileUtils;
import app.web.CookieHelper;

import adapter.ItemAdapter;
import adapter.ItemViewHolder;

import httpcore.HttpClient;

import httpclient.HttpCallback;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

public class BrandChooseFragment extends Fragment {

    private GridView gridView = null;
    /**
     * Wraps brandAdapter for the swing-in animation; data changes are announced through this
     * wrapper, so reloadBrands may only run after onCreateView has set it.
     */
    private SwingLeftInAnimationAdapter animationAdapter;
    /**
     * Visible only in edit mode; processPickedImage also posts through this view to get back onto
     * the UI thread.
     */
    private TextView finishButton;
    private ItemAdapter<Brand> brandAdapter = null;
    /**
     * The same list instance the adapter was built on, so clearing or adding here changes what the
     * grid shows once the wrapper is notified. Index 0 is always the scan tile.
     */
    private ArrayList<Brand> brands = null;
    /**
     * Read by convert to decide whether delete icons show, and by the item click listener to turn
     * any tap into leaving edit mode.
     */
    private boolean editMode = false;

    /**
     * A null name is stored as-is and ignored in onActivityCreated; a non-null one is opened or
     * added once the list has loaded.
     */
    public static BrandChooseFragment newInstance(String addBrandName) {
        BrandChooseFragment fragment = new BrandChooseFragment();
        Bundle bundle = new Bundle();
        bundle.putString("addBrandName", addBrandName);
        fragment.setArguments(bundle);
        return fragment;
    }

    private void handleQrResult(String content) {
        if (content != null) {
            // Accepts http or https links to the brand site whose query is app=1 followed by a
            // non-empty brand value; for example a query of app=1&brand=Foo passes and brand Foo
            // is opened. Links ending in app=1 alone, or carrying a man= parameter, go to the
            // default built-in brand; anything else gets an unsupported-content message.
            if (content.matches("http(s)?://m\\.makerhub\\.example/\\?app=1&brand=.+")) {
                Uri uri = Uri.parse(content);
                String brandName = uri.getQueryParameter("brand");
                openBrand(brandName);
            } else if (content.endsWith("m.makerhub.example/?app=1") || content.contains("m.makerhub.example/?man=")) {
                openBrand("BitMake");
            } else {
                DialogHelper.showTextMessage(getActivity(), "当前不支持处理该二维码内容！");
            }
        } else {
            // A null result comes from a cancelled scan result or a failed image decode.
            DialogHelper.showTextMessage(getActivity(), getString(R.string.invalid_qrcode));
        }
    }

    private void openBrand(String brandName) {
        // Rejects both null and empty names, for example a link whose brand parameter could not be
        // read.
        if (TextUtils.isEmpty(brandName)) {
            ToastUtils.show(R.string.invalid_qrcode);
            return;
        }

        // The search covers the built-in entries too, so scanning one of their ids asks to open it
        // instead of adding it again.
        for (Brand brand : brands) {
            if (brand.idName != null && brand.idName.equals(brandName)) {
                Spanned message = Html.fromHtml("<font color=yellow>" + brand.getBrandNameByLang() + "</font> 品牌已存在, <br>是否要打开该品牌?");
                showOpenBrandDialog(brandName, message);
                return;
            }
        }

        // On success the list is reloaded first so the new brand is already in the grid behind the
        // dialog. onFailure stays empty because addBrand has already shown a toast on each failure
        // path.
        addBrand(getActivity(), brandName, new BrandAddCallback() {
            @Override
            public void onSuccess(String displayName) {
                reloadBrands();
                Spanned message = Html.fromHtml("<font color=yellow>" + displayName + "</font> 品牌已添加, <br>是否要打开该品牌?");
                showOpenBrandDialog(brandName, message);
            }

            @Override
            public void onFailure() {
            }
        });
    }

    private void showOpenBrandDialog(String brandName, CharSequence message) {
        // The activity is captured now and used later, when the user confirms the dialog.
        FragmentActivity act = getActivity();
        if (act == null) return;
        DialogHelper.showQueryDialog(act, message, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openBrandOnClick(act, brandName, v);
            }
        });
    }

    private void removeBrand(final String brandName) {
        // Asks the server to remove the current user from the brand; the brand id and user name
        // are URL-encoded into the query.
        String url = String.format("https://www.makerhub.example/2/?m=Brand&a=removeUser&idn=%s&user=%s", Uri.encode(brandName), Uri.encode(UserSession.load(getContext()).getUserName()));
        new HttpClient.HttpClientBuilder().setRequest(new CookieHelper.RequestBuilder(url, null, new HttpCallback() {
            @Override
            public void onSuccess(String respStr) {
                Gson gson = new Gson();
                HashMap<String, Object> hashMap = null;
                boolean suc = false;
                // The reply must be a JSON object whose result field is Boolean true. An
                // unparseable reply or a non-Boolean result (the cast throws) is swallowed and
                // counts as failure, while a null map returns silently with no toast at all.
                try {
                    hashMap = gson.fromJson(respStr, new TypeToken<HashMap<String, Object>>() {
                    }.getType());
                    if (hashMap == null) return;
                    Object result = hashMap.get("result");
                    if (result != null) {
                        suc = (Boolean) result;
                    }
                } catch (Exception ignore) {
                }

                // On success the local state is updated in this order: list file, per-brand config
                // file, then the grid reload.
                if (suc) {
                    ToastUtils.show(getString(R.string.remove_brand_successfully));

                    String path = Brand.getAllBrandsConfigPath();
                    String s = FileUtils.readTextFile(path);
                    if (s != null) {
                        ArrayList<Brand> tempBrands = gson.fromJson(s, new TypeToken<ArrayList<Brand>>() {
                        }.getType());

                        if (tempBrands != null) {
                            for (Brand one : tempBrands) {
                                // Only the first matching entry is removed; the break is needed
                                // because removing from the list inside a for-each loop makes the
                                // next iteration throw ConcurrentModificationException.
                                if (one.idName.equals(brandName)) {
                                    tempBrands.remove(one);
                                    s = gson.toJson(tempBrands);
                                    FileUtils.writeText(s, path);
                                    break;
                                }
                            }
                        }
                    }

                    File file = new File(Brand.getBrandConfigPath(brandName));
                    file.delete();

                    reloadBrands();
                } else {
                    ToastUtils.show("移除品牌出现错误");
                }
            }

            @Override
            public void onFailure(int code, String msg) {
                ToastUtils.show("移除品牌失败，请检查网络是否畅通");
            }
        }).getRequest()).execute();
    }

    private void setEditMode(boolean enable) {
        // Enabling shows the Done button and vibrates for 100 ms. Both directions notify the
        // animation wrapper so convert redraws every tile with or without its delete icon.
        if (enable) {
            editMode = true;
            finishButton.setVisibility(View.VISIBLE);
            AudioHelper.vibrate(getActivity(), 100);
        } else {
            editMode = false;
            finishButton.setVisibility(View.INVISIBLE);
        }
        animationAdapter.notifyDataSetChanged();
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Runs after onCreateView, so the wrapper exists. Loading first lets openBrand see the
        // saved brands when deciding between open and add.
        reloadBrands();

        if (getArguments() != null) {
            String brandName = getArguments().getString("addBrandName");
            if (brandName != null) {
                openBrand(brandName);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // For both request codes, results other than RESULT_OK with non-null data are ignored.
        switch (requestCode) {
            case 111:
                if (resultCode == Activity.RESULT_OK && data != null) {
                    // The scanner may return pickimage=true instead of a result, meaning a photo
                    // should be picked; that opens a single-select picker limited to JPEG and PNG
                    // with minSize 2 * 1024 = 2048, answering under request code 10.
                    boolean pickimage = data.getBooleanExtra("pickimage", false);
                    if (pickimage) {
                        ImageConfig imageConfig = new ImageConfig();
                        imageConfig.minSize = 2 * 1024;
                        imageConfig.mimeType = new String[]{"image/jpeg", "image/png"};

                        PhotoPickerIntent intent = new PhotoPickerIntent(getActivity());
                        intent.setSelectModel(SelectModel.SINGLE);
                        intent.setImageConfig(imageConfig);
                        startActivityForResult(intent, 10);
                    } else {
                        String result = data.getStringExtra("result");
                        handleQrResult(result);
                    }
                }
                break;

            case 10:
                if (resultCode == Activity.RESULT_OK && data != null) {
                    ArrayList<String> selectedPhotos = data.getStringArrayListExtra("select_result");
                    if (selectedPhotos != null && selectedPhotos.size() > 0) {
                        // 进行二维码提取
                        String imagePath = selectedPhotos.get(0);
                        // Only the first selected path is used, and decoding runs on a new thread
                        // to keep the image work off the UI thread.
                        new Thread(() -> processPickedImage(imagePath)).start();
                    } else {
                        DialogHelper.showTextMessage(getActivity(), "未选择图片.");
                    }
                }
                break;
        }
    }

    /**
     * Runs on the worker thread; the result is posted back to the UI thread through finishButton
     * so dialogs and list changes happen there. A null decode result reaches handleQrResult and
     * shows the invalid-code message.
     */
    private void processPickedImage(String imagePath) {
        String qrCodeString = AppUtils2.decodeQrCodeFile(imagePath, "UTF-8");
        finishButton.post(() -> onScanResult(qrCodeString));
    }

    private void onScanResult(String result) {
        handleQrResult(result);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The adapter is built here over brands, before any view exists; onCreateView wraps it
        // later.
        brands = new ArrayList<>();
        brandAdapter = new ItemAdapter<Brand>(getContext(), R.layout.item_brand, brands) {
            private void confirmRemove(View v, View view) {
                // The scan tile and the two built-ins are always present, so 4 entries mean the
                // brand being removed is the only removable one and edit mode ends right away,
                // before the server answers.
                if (brands.size() == 4) {
                    setEditMode(false);
                }

                // The brand comes from the tag set on the delete icon in convert.
                Brand brand = (Brand) v.getTag();
                removeBrand(brand.idName);
            }

            // Removal starts only after the user confirms; the dialog text says files already on
            // the phone are kept.
            private void askRemoveBrand(View v) {
                DialogHelper.showQueryDialog(getActivity(), "确定要移除该品牌吗？\n（不会删除手机上已存在的文件）", new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        confirmRemove(v, view);
                    }
                });
            }

            @Override
            protected void convert(ItemViewHolder holder, Brand brand, int position) {
                ImageView imageViewImage = holder.getView(R.id.imageViewImage);
                if (brand.idName.equals("_ADD_")) {
                    imageViewImage.setColorFilter(AppUtils2.getColorSafe(BrandChooseFragment.this.getContext(), R.color.uvv_gray));
                    imageViewImage.setImageResource(R.drawable.ic_add_a_photo_128dp);
                    int padding = AppUtils2.dpToPx(BrandChooseFragment.this.getContext(), 10.0F);
                    imageViewImage.setPadding(padding, padding, padding, padding);
                } else if (brand.idName.equals("BitMake")) {
                    imageViewImage.clearColorFilter();
                    imageViewImage.setImageResource(R.drawable.bitcreator_logo_color);
                } else if (brand.idName.equals("iMake")) {
                    imageViewImage.clearColorFilter();
                    imageViewImage.setImageResource(R.drawable.imake_logo);
                } else {
                    imageViewImage.clearColorFilter();
                    CookieHelper.reloadView(brand.getImgUrl(), imageViewImage, R.drawable.uvv_common_ic_loading_icon, R.drawable.uvv_common_ic_loading_icon, brand.needToUpdate, 0);
                }
                holder.setText(R.id.textViewTitle, brand.getBrandNameByLang());

                // Position 0, the scan tile, never enters edit mode, and the built-ins never get a
                // delete icon. Other brands shake and carry themselves as the delete icon's tag.
                if (editMode && position > 0) {
                    if (brand.idName.equals("BitMake") || brand.idName.equals("iMake")) {
                        holder.setVisible(R.id.imageViewDel, false);
                        holder.getView(R.id.imageViewDel).clearAnimation();
                        imageViewImage.clearAnimation();
                    } else {
                        holder.setVisible(R.id.imageViewDel, true);
                        ViewAnimator2.shake(holder.getView(R.id.imageViewDel), -1);
                        ViewAnimator2.shake(imageViewImage, -1);

                        holder.setTag(R.id.imageViewDel, brand);
                        holder.setOnClickListener(R.id.imageViewDel, v -> askRemoveBrand(v));
                    }
                } else {
                    // Outside edit mode the icon is hidden and shaking is stopped, so recycled
                    // tiles don't keep the edit look.
                    holder.setVisible(R.id.imageViewDel, false);
                    holder.getView(R.id.imageViewDel).clearAnimation();
                    imageViewImage.clearAnimation();
                }
            }
        };
    }

    private static void exitOnClick(View v) {
        // Exits at once, with no confirmation dialog.
        BitSensorApplication.appExit();
    }

    /**
     * A long press on the scan tile returns false and is left unconsumed. Exactly 3 entries means
     * only the scan tile and the built-ins exist, so a toast says the built-in brand cannot be
     * deleted. Otherwise the first long press enters edit mode; while already in edit mode it
     * returns false.
     */
    private boolean onBrandLongClick(AdapterView<?> parent, View view, int position, long id) {
        if (position > 0) {
            if (brands.size() == 3) {
                DialogHelper.showToastText("比特创造不可删除");
                return true;
            }
            if (!editMode) {
                setEditMode(true);
                return true;
            }
        }
        return false;
    }

    private void onFinishClick(View v) {
        setEditMode(false);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_brand_choose, container, false);

        view.findViewById(R.id.imageViewClose).setOnClickListener(v -> exitOnClick(v));

        finishButton = (TextView) view.findViewById(R.id.textViewFinish);
        gridView = view.findViewById(R.id.listViewBrands);

        // The column count is read once, when the view is created: 4 in landscape and 2 in
        // portrait.
        int orientation = getResources().getConfiguration().orientation;
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            gridView.setNumColumns(4);
        } else {
            gridView.setNumColumns(2);
        }

        animationAdapter = new SwingLeftInAnimationAdapter(brandAdapter);
        // The wrapper is given the grid it animates before being set as the adapter.
        animationAdapter.setAbsListView(gridView);
        gridView.setAdapter(animationAdapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            private long lastClickTime = 0;

            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // In edit mode any tap only leaves edit mode; nothing opens.
                if (editMode) {
                    setEditMode(false);
                } else {
                    // A rejected tap also restarts the 2000 ms window, so steady tapping keeps
                    // being rejected: taps at 0, 1500 and 3000 ms give accepted, rejected (timer
                    // now 1500), rejected (only 1500 ms later).
                    if (System.currentTimeMillis() - lastClickTime < 2000) {
                        DialogHelper.showToastText("点击太频繁");
                        lastClickTime = System.currentTimeMillis();
                        return;
                    }
                    lastClickTime = System.currentTimeMillis();

                    if (position == 0) {
                        // The scan tile shows a starting toast and launches the scanner 200 ms
                        // later with request code 111.
                        DialogHelper.showToastText(getString(R.string.starting_scan));
                        v.postDelayed(() -> startScanActivity(), 200);
                    } else {
                        // Any other tile hands its brand id to the host, which must be a
                        // SplashActivity.
                        FragmentActivity act = getActivity();
                        if (act == null) return;

                        Brand brand = brands.get(position);
                        ((SplashActivity) act).startWithBrand(brand.idName);
                    }
                }
            }

            private void startScanActivity() {
                Intent intent = new Intent(getActivity(), ScanQRCodeActivity.class);
                startActivityForResult(intent, 111);
            }
        });
        gridView.setOnItemLongClickListener((parent, view1, position, id) -> onBrandLongClick(parent, view1, position, id));

        view.findViewById(R.id.textViewFinish).setOnClickListener(v -> onFinishClick(v));
        return view;
    }

    private void reloadBrands() {
        // Rebuilds the list in a fixed order: scan tile, saved brands in file order, then the two
        // built-ins. With no list file, or one that parses to null, the list has 3 entries, which
        // the size checks in onBrandLongClick and confirmRemove rely on.
        brands.clear();
        Brand brand = new Brand();
        brand.idName = "_ADD_";
        brand.brandName = getString(R.string.scan_product_qrcode_to_add);
        brands.add(brand);

        String s = FileUtils.readTextFile(Brand.getAllBrandsConfigPath());
        if (s != null) {
            Gson gson = new Gson();
            ArrayList<Brand> tempBrands = gson.fromJson(s, new TypeToken<ArrayList<Brand>>() {
            }.getType());

            if (tempBrands != null) brands.addAll(tempBrands);
        }

        Brand bitMake = new Brand();
        bitMake.idName = "BitMake";
        bitMake.brandName = getString(R.string.app_title);
        bitMake.version = 0;
        brands.add(bitMake);

        Brand iMake = new Brand();
        iMake.idName = "iMake";
        iMake.brandName = "iMake儿童版";
        iMake.version = 0;
        brands.add(iMake);

        animationAdapter.notifyDataSetChanged();
    }

    public static BrandConfig loadBrandConfig(String brandName) {
        // Returns null when the brand's config file cannot be read; otherwise the parse is left to
        // BrandConfig.
        String s = FileUtils.readTextFile(Brand.getBrandConfigPath(brandName));
        if (s != null) {
            return BrandConfig.fromJsonString(s);
        } else {
            return null;
        }
    }

    /**
     * Static, so it needs only an activity. The first network step fetches the brand config; a
     * missing brand or a network failure shows a toast and calls onFailure.
     */
    public static void addBrand(Activity activity, String brandName, BrandAddCallback callback) {
        SplashActivity.requestBrandConfig(brandName, new HttpCallback() {
            private void confirmAdd(Activity activity, String brandName, BrandConfig brandConfig, BrandAddCallback callback, View view) {
                // Second step, reached only from the confirmation dialog: registers the user with
                // the server. Success again needs a Boolean true result, but here a null map also
                // counts as failure.
                String url = String.format("https://www.makerhub.example/2/?m=Brand&a=addUser&idn=%s&user=%s", Uri.encode(brandName), Uri.encode(UserSession.load(activity).getUserName()));
                new HttpClient.HttpClientBuilder().setRequest(new CookieHelper.RequestBuilder(url, null, new HttpCallback() {
                    @Override
                    public void onSuccess(String respStr) {
                        Gson gson = new Gson();
                        HashMap<String, Object> hashMap = null;
                        boolean suc = false;
                        try {
                            hashMap = gson.fromJson(respStr, new TypeToken<HashMap<String, Object>>() {
                            }.getType());
                            if (hashMap != null) {
                                Object result = hashMap.get("result");
                                if (result != null) {
                                    suc = (Boolean) result;
                                }
                            }
                        } catch (Exception ignore) {
                        }

                        if (suc) {
                            // The brand config is saved first; only then is the list file updated,
                            // so a failed save leaves the list untouched.
                            if (SplashActivity.saveBrandConfig(brandConfig)) {
                                String path = Brand.getAllBrandsConfigPath();
                                String s = FileUtils.readTextFile(path);
                                ArrayList<Brand> tempBrands = null;
                                if (s != null) {
                                    tempBrands = gson.fromJson(s, new TypeToken<ArrayList<Brand>>() {
                                    }.getType());
                                }
                                if (tempBrands == null) {
                                    // A missing or unparseable list file starts a fresh list
                                    // instead of aborting the add.
                                    tempBrands = new ArrayList<Brand>();
                                }
                                // Inserted at index 0, so after a reload the newest brand sits
                                // right after the scan tile.
                                tempBrands.add(0, brandConfig.brand);
                                s = gson.toJson(tempBrands);
                                FileUtils.writeText(s, path);

                                ToastUtils.show(activity.getString(R.string.added_brand_successfully));

                                if (callback != null) {
                                    // The callback receives the localized display name, not the
                                    // brand id.
                                    callback.onSuccess(brandConfig.brand.getBrandNameByLang());
                                }
                            } else {
                                ToastUtils.show("添加失败，保存品牌信息失败");
                                if (callback != null) {
                                    callback.onFailure();
                                }
                            }
                        } else {
                            ToastUtils.show("添加失败，请检查二维码是否有效");
                            if (callback != null) {
                                callback.onFailure();
                            }
                        }
                    }

                    @Override
                    public void onFailure(int code, String msg) {
                        ToastUtils.show("添加失败，请检查网络是否畅通");

                        if (callback != null) {
                            callback.onFailure();
                        }
                    }
                }).getRequest()).execute();
            }

            @Override
            public void onSuccess(String respStr) {
                BrandConfig brandConfig = BrandConfig.fromJsonString(respStr);

                if (brandConfig != null && brandConfig.brand != null) {
                    // The confirmation text is the localized query string followed by the brand's
                    // display name.
                    DialogHelper.showQueryDialog(activity, activity.getString(R.string.query_to_add_brand) + brandConfig.brand.getBrandNameByLang(),
                            v -> confirmAdd(activity, brandName, brandConfig, callback, v));
                } else {
                    ToastUtils.show("该品牌不存在");
                    if (callback != null) {
                        callback.onFailure();
                    }
                }
            }

            @Override
            public void onFailure(int code, String msg) {
                ToastUtils.show("添加失败，请检查网络是否畅通");
                if (callback != null) {
                    callback.onFailure();
                }
            }
        });
    }

    private static void openBrandOnClick(FragmentActivity act, String brandName, View v) {
        ((SplashActivity) act).startWithBrand(brandName);
    }

    /**
     * When a callback is given, addBrand calls onFailure on each failure path, and onSuccess
     * receives the display name rather than the id.
     */
    public interface BrandAddCallback {
        void onSuccess(String brandName);

        void onFailure();
    }
}
