package com.daltavex.bitsensorctrlcenter.bitbasic.ui;

import static com.daltavex.bitsensorctrlcenter.UiKit.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.daltavex.bitblockly.BoardManager;
import com.daltavex.bitcore.AppConfig;
import com.daltavex.bitmaker.R;
import com.daltavex.bitsensorctrlcenter.BitMakeService;
import com.daltavex.bitsensorctrlcenter.FileBrowserActivity;
import com.daltavex.bitsensorctrlcenter.UiKit;

import app.article.ProgramSerializer;
import app.codeblock.CodeItem;
import app.codeblock.CodeItemFactory;
import app.util.FileUtils;

/**
 * Jobs 1 and 2 of the BitBasic editor: the board's sensors and the program lines written through
 * the dialogs, undo and redo; a program saved to a chosen .bitmaker file opens again as it was.
 */
@RunWith(RobolectricTestRunner.class)
public class BitBasicActivityTest {
    static BitMakeService service;

    /** Hands the screen both services' binders, as the running app has them. */
    @Before
    public void setUp() {
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
        UiKit.setUpScreens();
        AppConfig.brandIdName = "BitMake"; // the brand the user chose at the start
        AppConfig.getSensorPrefsEditor().putInt("gatewayType", 0).commit();
        service = UiKit.bindService(BitMakeService.class);
    }

    @After
    public void tearDown() {
        UiKit.tearDown();
    }

    static BitBasicActivity open(int level, Intent intent) {
        BoardManager.setDeviceLevel(level);
        BoardManager.setMainBoardId("cx2"); // the default board, as at a fresh start
        BitBasicActivity editor = UiKit.open(BitBasicActivity.class,
                intent != null ? intent : new Intent(RuntimeEnvironment.getApplication(), BitBasicActivity.class));
        idle(1000);
        return editor;
    }

    /** Taps add on the sensor page and picks the catalogue row with the module code. */
    static void addSensor(BitBasicActivity editor, String code) {
        View page = editor.getSensorPage().getView();
        page.findViewById(R.id.imageViewAdd).performClick();
        idle(500);
        ListView search = page.findViewById(R.id.listViewSensorSearch);
        for (int i = 0; i < search.getAdapter().getCount(); i++) {
            if (String.valueOf(search.getAdapter().getItem(i)).split(",")[2].equals(code)) {
                shadowOf(search).performItemClick(i);
                idle(500);
                return;
            }
        }
        throw new AssertionError("no module " + code);
    }

    /** Adds "dl <value>" through the instruction dialog: pick dl, tap its value, type, OK. */
    static void addDelay(BitBasicActivity editor, String value) {
        editor.findViewById(R.id.buttonShowProgramEditor).performClick();
        idle(300);
        editor.getProgramPage().getView().findViewById(R.id.imageViewAdd).performClick();
        idle(300);
        Dialog dialog = UiKit.dialog();
        dialog.findViewById(R.id.layoutSelectInstruction).performClick();
        idle(300);
        GridView grid = UiKit.dialog().findViewById(R.id.gridViewEmotions);
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            if (String.valueOf(grid.getAdapter().getItem(i)).endsWith("<b>dl")) shadowOf(grid).performItemClick(i);
        }
        idle(300);
        dialog.findViewById(R.id.buttonNo).performClick();
        ((EditText) dialog.findViewById(R.id.editTextCode)).setText(value);
        dialog.findViewById(R.id.buttonOK).performClick();
        idle(500);
    }

    static EditText editText(View view) {
        if (view instanceof EditText) return (EditText) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            EditText found = editText(((ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    static String shownLines(BitBasicActivity editor) {
        StringBuilder sb = new StringBuilder();
        collect(editor.getProgramPage().getView().findViewById(R.id.listViewProgram), sb);
        return sb.toString();
    }

    private static void collect(View view, StringBuilder sb) {
        if (view.getId() == R.id.textViewCode) sb.append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), sb);
        }
    }

    @Test
    public void sensorsAndLinesAreWrittenAndUndone() {
        BitBasicActivity editor = open(4, null);
        addSensor(editor, "IL3");
        assertEquals(1, editor.getSensorPage().getAdapter().getCount());
        addDelay(editor, "10");

        String code = editor.getCodeEditor().exportText(false, true);
        assertTrue(code, code.startsWith("d1 1,a,17,1\n"));
        assertTrue(code, code.endsWith("dl 10"));
        String shown = shownLines(editor);
        assertTrue(shown, shown.contains("dl 10"));
        assertFalse("lines are rendered, not shown as markup: " + shown, shown.contains("<font"));

        // Tapping the row selects it; its edit button opens the dialog on that line.
        ListView list = editor.getProgramPage().getView().findViewById(R.id.listViewProgram);
        shadowOf(list).performItemClick(editor.getProgramPage().getAdapter().getCount() - 1);
        idle(300);
        View row = UiKit.find(list, "dl 10");
        while (row.findViewById(R.id.textViewEdit) == null) row = (View) row.getParent();
        assertNotNull(UiKit.find(row, editor.getString(R.string.delete)));
        UiKit.click(row, editor.getString(R.string.edit));
        Dialog dialog = UiKit.dialog();
        String preview = ((TextView) dialog.findViewById(R.id.textViewCodePreview)).getText().toString();
        assertTrue(preview, preview.contains("dl 10") && !preview.contains("<font"));
        dialog.findViewById(R.id.buttonNo).performClick();
        ((EditText) dialog.findViewById(R.id.editTextCode)).setText("20");
        dialog.findViewById(R.id.buttonOK).performClick();
        idle(500);
        assertTrue(editor.getCodeEditor().exportText(false, true).endsWith("dl 20"));
        code = editor.getCodeEditor().exportText(false, true);

        shadowOf(editor).clickMenuItem(R.id.action_undo);
        idle(500);
        assertTrue(editor.getCodeEditor().exportText(false, true).endsWith("dl 10"));
        shadowOf(editor).clickMenuItem(R.id.action_undo);
        idle(500);
        assertFalse(editor.getCodeEditor().exportText(false, true).contains("dl 10"));
        assertEquals(1, editor.getSensorPage().getAdapter().getCount());
        shadowOf(editor).clickMenuItem(R.id.action_undo);
        idle(500);
        assertEquals(0, editor.getSensorPage().getAdapter().getCount());
        for (int i = 0; i < 3; i++) shadowOf(editor).clickMenuItem(R.id.action_redo);
        idle(500);
        assertEquals(code, editor.getCodeEditor().exportText(false, true));

        // Remove mode shows its buttons; the ticked line is deleted, cancel hides them again.
        View page = editor.getProgramPage().getView();
        View removeButtons = page.findViewById(R.id.layoutRemoveButtons);
        UiKit.click(page, "删除模式");
        ((android.widget.CheckBox) UiKit.find(list, "选择")).performClick();
        UiKit.click(removeButtons, editor.getString(R.string.delete));
        UiKit.clickDialog(editor.getString(android.R.string.ok));
        assertFalse(editor.getCodeEditor().exportText(false, true).contains("dl 20"));
        UiKit.click(removeButtons, editor.getString(R.string.cancel));
        assertEquals(View.GONE, removeButtons.getVisibility());
    }

    @Test
    public void ruleEditorWritesIfThenElseOnSimpleLevels() {
        BitBasicActivity editor = open(2, null);
        addSensor(editor, "IL3");
        editor.findViewById(R.id.buttonShowProgramEditor).performClick();
        idle(300);
        editor.getProgramPage().getView().findViewById(R.id.imageViewAdd).performClick();
        idle(300);
        Dialog dialog = UiKit.dialog();
        String[][] fields = {{"editTextVar1", "a"}, {"editTextVal1", "5"}, {"editTextVar2", "b"},
                {"editTextVal2", "1"}, {"editTextVar3", "c"}, {"editTextVal3", "0"}};
        for (String[] f : fields) {
            ((EditText) dialog.findViewById(editor.getResources().getIdentifier(f[0], "id", editor.getPackageName()))).setText(f[1]);
        }
        ((android.widget.Spinner) dialog.findViewById(R.id.spinnerOps)).setSelection(2);
        ((androidx.appcompat.app.AlertDialog) dialog).getButton(Dialog.BUTTON_POSITIVE).performClick();
        idle(500);
        assertTrue(editor.getProgramPage().getAdapter() instanceof RuleEditList);
        String code = editor.getCodeEditor().exportText(false, true);
        assertTrue(code, code.contains("if a>5 then let b=1\nelse let c=0"));
        assertTrue(shownLines(editor), shownLines(editor).contains("如果"));
    }

    /** The control pin comes from the pin dialog; pins run out; the board cycles to the next that fits. */
    @Test
    public void pinsAreAssignedUntilTheyRunOutAndTheBoardCycles() {
        BitBasicActivity editor = open(4, null);
        assertEquals("cx2", BoardManager.getMainBoardId());
        addSensor(editor, "OU2");
        Dialog pinDialog = UiKit.dialog();
        ((android.widget.Spinner) pinDialog.findViewById(R.id.spinnerType)).setSelection(1);
        android.widget.Spinner pins = pinDialog.findViewById(R.id.spinnerPinNo);
        // 3 is offered: only the pins the forbidden list names are left out, not those sharing a digit
        assertEquals("3 - P9", pins.getAdapter().getItem(2));
        int pin15 = 3;
        while (!"15 - P5".equals(pins.getAdapter().getItem(pin15))) pin15++;
        pins.setSelection(pin15);
        UiKit.clickDialog(editor.getString(R.string.action_settings));
        // control type 1 on pin 15: (1 << 6 | 15) in the high byte
        assertTrue(editor.getCodeEditor().exportText(false, true).startsWith("d2 11,a,6,7," + (((1 << 6 | 15) << 8) + 1) + "\n"));

        ArrayList<String> used = new ArrayList<>();
        for (int i = 0; i < 6; i++) {
            addSensor(editor, "IL3");
            String line = editor.getCodeEditor().exportText(false, true).split("\n")[i + 1];
            String pin = line.split(",")[2];
            assertFalse(line, used.contains(pin) || pin.equals("6") || pin.equals("7"));
            used.add(pin);
        }
        addSensor(editor, "IL3");
        assertEquals(7, editor.getSensorPage().getAdapter().getCount());
        assertNotNull(UiKit.find(UiKit.dialog().getWindow().getDecorView(), editor.getString(R.string.pin_is_in_use)));
        UiKit.clickDialog(editor.getString(android.R.string.ok));

        // pin 17 is on neither cx5, bitai_buddy nor ev80s: the next board that fits is ev80l
        View page = editor.getSensorPage().getView();
        page.findViewById(R.id.textViewChangeMainBoard).performClick();
        idle(300);
        assertEquals("ev80l", BoardManager.getMainBoardId());
        assertEquals(7, editor.getSensorPage().getAdapter().getCount());

        // Cleared, the next board is tw02: a two-pin module takes 7/6, the motor its output.
        page.findViewById(R.id.textViewClear).performClick();
        idle(300);
        UiKit.clickDialog(editor.getString(android.R.string.ok));
        page.findViewById(R.id.textViewChangeMainBoard).performClick();
        idle(300);
        assertEquals("tw02", BoardManager.getMainBoardId());
        addSensor(editor, "IL8");
        addSensor(editor, "MOT2");
        String code = editor.getCodeEditor().exportText(false, true);
        assertTrue(code, code.startsWith("d2 28,a,7,6,") && code.contains("\nd1 13,b,23,"));
    }

    /** Each statement editor reads a line and builds the same line back; bad lines are named. */
    @Test
    public void everyStatementEditorBuildsWhatItRead() {
        BitBasicActivity editor = open(4, null);
        EditText field = new EditText(editor);
        String[] lines = {"label3:", "on t=5 gosub label2", "goto label1", "gosub label2", "return",
                "if a>5 then let b=1", "if a>5 then let b=1\nelse let c=0", "if a>5&b<3", "else", "endif",
                "let z=a+1", "dl 10", "for i=1 to 20", "next i", "dc z,1,10,5", "pn z,a", "al z,-1", "nc 3,z,a"};
        for (String line : lines) {
            CodeItem item = CodeItemFactory.create(editor, field, CodeItem.opcodeOf(line));
            assertNull(line, item.applyParsed(line));
            assertEquals(line, item.buildStatement());
        }
        String[] bad = {"let 1=2", "for i=a to 5", "al z,x", "next 5", "on t=x gosub label1", "nc x,z,1"};
        for (String line : bad) {
            CodeItem item = CodeItemFactory.create(editor, field, CodeItem.opcodeOf(line));
            assertNotNull(line, item.parseStatement(line).get("result"));
        }
        assertNull(CodeItemFactory.create(editor, field, CodeItem.opcodeOf("print a")));
    }

    @Test
    public void programSavedToChosenFileOpensAgainAsItWas() {
        BitBasicActivity editor = open(4, null);
        addSensor(editor, "IL3");
        addDelay(editor, "7");
        String code = editor.getCodeEditor().exportText(false, true);

        // Save as: the file browser opens on the program folder and the user names a new file.
        shadowOf(editor).clickMenuItem(R.id.action_save_as);
        idle(300);
        View choices = UiKit.dialog().getWindow().getDecorView();
        for (String word : new String[] {"保存到设备", "保存到临时空间", "上传界面"}) assertNotNull(word, UiKit.find(choices, word));
        UiKit.clickDialog("另存为");
        Intent browse = shadowOf(editor).getNextStartedActivity();
        assertEquals(FileBrowserActivity.class.getName(), browse.getComponent().getClassName());
        new File(AppConfig.bitmakeDir).mkdirs();
        Activity browser = UiKit.open(FileBrowserActivity.class, browse);
        idle(500);
        browser.findViewById(R.id.imageViewAdd).performClick();
        idle(300);
        editText(UiKit.dialog().getWindow().getDecorView()).setText("Car");
        UiKit.clickDialog(browser.getString(android.R.string.ok));
        idle(300);
        assertTrue(browser.isFinishing());
        shadowOf(editor).receiveResult(browse, shadowOf(browser).getResultCode(), shadowOf(browser).getResultIntent());
        idle(300);
        File file = new File(AppConfig.bitmakeDir, "Car.bitmaker");
        assertTrue(file.isFile());
        String text = FileUtils.readTextFile(file.getPath());
        assertTrue(text, text.startsWith("#[BitMaker4] "));
        assertEquals(file.getPath(), editor.getFilePath());

        // Opened again from the file: the same sensors and lines.
        BoardManager.openBitBasicEditor(editor, file.getPath(), 1);
        BitBasicActivity again = open(4, shadowOf(editor).getNextStartedActivity());
        assertEquals(1, again.getSensorPage().getAdapter().getCount());
        assertEquals(code, again.getCodeEditor().exportText(false, true));
        assertEquals(file.getPath(), again.getFilePath());
    }

    /** Files hold line numbers; the editor holds labels. Broken programs are named, not saved. */
    @Test
    public void serializerTurnsLineNumbersIntoLabelsAndRefusesBrokenPrograms() {
        BitBasicActivity editor = open(4, null);
        ProgramSerializer serializer = editor.getCodeEditor();
        String head = "#[BitMaker4] Car\n#me 2020-01-01 10:00:00\n";
        assertTrue(serializer.loadProgram(head + "gosub 3\ngoto 1\ndl 1\nreturn\n"));
        assertEquals("label1:", editor.getProgramPage().getAdapter().codeAt(0));
        assertEquals("gosub 3\ngoto 1\ndl 1\nreturn", serializer.exportText(false, true));

        String[][] broken = {{"dl 1\n", "主循环"}, {"dl 1\non t=5 gosub 4\ngoto 1\nreturn\n", "最前面"},
                {"dl 1\ngoto 9\n", "标签不存在"}, {"gosub 2\ngoto 1\n", "必须要有return"}};
        for (String[] b : broken) {
            assertTrue(serializer.loadProgram(head + b[0]));
            assertNull(b[0], serializer.exportText(false, true));
            idle(200);
            assertNotNull(b[1], UiKit.find(UiKit.dialog().getWindow().getDecorView(), b[1]));
            UiKit.dialog().dismiss();
        }
        // a program for a higher level is refused and the current one stays
        assertFalse(serializer.loadProgram("#[BitMaker6] Car\n#me 2020\ngoto 1\n"));
        idle(200);
        assertNotNull(UiKit.find(UiKit.dialog().getWindow().getDecorView(), "级别高于"));
        assertEquals("gosub label2", editor.getProgramPage().getAdapter().codeAt(1));
    }

    /** A joined if/else line whose branches jump by goto and by gosub saves both targets. */
    @Test
    public void joinedLineResolvesGotoAndGosub() {
        ProgramSerializer serializer = open(4, null).getCodeEditor();
        String code = "if a>1 then goto 1\nelse gosub 2\ndl 1\nreturn";
        assertTrue(serializer.loadProgram("#[BitMaker4] Car\n#me 2020-01-01 10:00:00\n" + code + "\n"));
        assertEquals(code, serializer.exportText(false, true));
    }

    @Test
    public void historyKeepsTheFiveNewest() throws Exception {
        BitBasicActivity editor = open(4, null);
        String dir = AppConfig.getTmpDir() + "/77";
        for (int i = 0; i < 7; i++) {
            assertTrue(ProgramSerializer.saveToHistory(editor, "#[BitMaker4] Car\n", "goto " + i + "\n", 4, 77));
            for (File f : new File(dir).listFiles()) {
                if (FileUtils.readTextFile(f.getPath()).endsWith("goto " + i + "\n")) f.setLastModified(1000000L * (i + 1));
            }
            Thread.sleep(2); // the next name gets another time
        }
        ArrayList<File> kept = ProgramSerializer.listFilesWithSuffix(dir, ".bitmaker");
        assertEquals(5, kept.size());
        assertEquals("#[BitMaker4] Car\ngoto 6\n", FileUtils.readTextFile(kept.get(0).getPath()));
        assertEquals("#[BitMaker4] Car\ngoto 2\n", FileUtils.readTextFile(kept.get(4).getPath()));
        assertTrue(kept.get(0).getName().startsWith("Car(等级4) "));
        // the temp file holds the latest
        assertEquals("#[BitMaker4] Car\ngoto 6\n", ProgramSerializer.readSavedProgram());
    }
}
