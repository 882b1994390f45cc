/*
 * Builds a dialog that lets the user page through a melodic or a percussion instrument table eight
 * entries at a time, audition an entry by tapping its radio button, and hand the chosen label back
 * to a listener. The constructor inflates the view and wires the list adapter and the sixteen page
 * buttons according to instrumentType. showInstrumentDialog then shows the dialog, and 100 ms
 * later loadInstrumentList fills instrumentNames and renders page 0 through showPage. showPage
 * rebuilds the shared instrumentLabels list and resets selectedIndex; the adapter reads
 * selectedIndex to check one radio button, and the confirm callback reads it to report the result.
 * Both dialog button callbacks release the MidiController created in the constructor.
 */
package com.daltavex.bitblockly.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RadioButton;

import com.daltavex.bitblockly.MidiController;
import com.daltavex.bitcore.AppConfig;
import com.daltavex.bitmaker.R;

import java.util.ArrayList;

import app.util.AppUtils2;
import app.util.DialogHelper;

import adapter.ItemAdapter;
import adapter.ItemViewHolder;

public class MidiInstrumentDialog {
    /**
     * Created once per dialog instance, used by the adapter for playback, and released in
     * onInstrumentSelected and onInstrumentCancelled.
     */
    private final MidiController player;
    private final Activity activity;
    /**
     * Full table for the current type, set only by loadInstrumentList. It stays null until that
     * posted call runs, and showPage slices it into pages of eight.
     */
    private String[] instrumentNames;
    /**
     * Page tabs: button N shows page N-1, which covers table entries (N-1)*8 through N*8-1. The
     * first eight are wired for every type; the last eight get handlers only for type 0.
     */
    private final Button pageButton1,pageButton2,pageButton3,pageButton4;
    private final Button pageButton5,pageButton6,pageButton7,pageButton8;
    private final Button pageButton9,pageButton10,pageButton11,pageButton12;
    private final Button pageButton13,pageButton14,pageButton15,pageButton16;
    private final ListView listView;
    private final ItemAdapter<String> adapter;
    /**
     * Backing list of the adapter. It holds only the current page, each entry formatted as
     * "<number>-<name>", and the number prefix is what identifies the instrument once the label
     * leaves this class.
     */
    private final ArrayList<String> instrumentLabels;
    private final View dialogView;
    /**
     * 0 selects the melodic table and playNote playback. Any other value gets the percussion table
     * and sendPitchBend playback; for 1 buttons 9–16 are hidden, while other values leave them
     * visible with no listeners.
     */
    private final int instrumentType;
    /**
     * Position within the current page, not an index into instrumentNames. showPage resets it to
     * 0, so the first row of a new page is checked, and that row is reported if the user confirms
     * without tapping.
     */
    private int selectedIndex=0;


    /**
     * Everything built here is reused for the life of the object. instrumentLabels starts empty,
     * so the list shows no rows until loadInstrumentList runs.
     */
    public MidiInstrumentDialog(Activity activity, int instrumentType) {
        this.instrumentType = instrumentType;
        this.activity = activity;
        player = new MidiController(activity);

        dialogView = View.inflate(activity, R.layout.dialog_midi_instruments,null);
        listView = dialogView.findViewById(R.id.listViewInstruments);
        instrumentLabels = new ArrayList<>();
        // Anonymous subclass so its helpers can read and write player, dialogView, selectedIndex
        // and instrumentLabels of the enclosing dialog.
        adapter = new ItemAdapter<String>(activity, R.layout.item_piano_key, instrumentLabels) {
            // Runs from a postDelayed callback on the UI thread, so the progress bar made visible
            // in onItemClicked can be drawn before loadSoundFont is called. It then hides the bar
            // and plays the entry the same way as the ready path.
            private void playAfterDelay(int instrumentType, int channel) {
                player.loadSoundFont();
                dialogView.findViewById(R.id.progressBar).setVisibility(View.GONE);
                // Same branching as in onItemClicked: type 0 calls scheduleDefaultNoteOff with 700
                // before playNote with velocity argument 100; other types call sendPitchBend with
                // 100 on the parsed channel.
                if (instrumentType == 0) {
                    player.scheduleDefaultNoteOff(700L);
                    player.playNote(channel, true, 100);
                } else {
                    player.sendPitchBend(channel, 100);
                }
            }

            // The tag set in convert carries the row position, so one listener body serves every
            // row. Example: tapping the third row of page 2 in type 0 sets selectedIndex to 2 and
            // parses the label that starts with "18-".
            private void onItemClicked(int instrumentType, View view) {
                selectedIndex = (int)view.getTag();
                // Notifying redraws every row through convert, so the previously checked radio
                // button is cleared and only the tapped one stays checked.
                adapter.notifyDataSetChanged();
                // parseChannel reads the label built by showPage. A negative result skips
                // playback, but the selection has already changed.
                int channel = MidiController.parseChannel(instrumentLabels.get(selectedIndex));
                if (channel >= 0) {
                    // When the synthesizer is not ready, loading is deferred by 100 ms behind a
                    // visible progress bar; otherwise playback happens at once.
                    if (!player.isSynthReady()) {
                        dialogView.findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
                        // channel and instrumentType are captured as values by the lambda, so a
                        // later tap cannot change which entry this delayed call plays.
                        dialogView.postDelayed(() -> playAfterDelay(instrumentType, channel), 100L);
                    }else if (instrumentType == 0) {
                        player.scheduleDefaultNoteOff(700L);
                        player.playNote(channel, true, 100);
                    } else {
                        player.sendPitchBend(channel, 100);
                    }
                }
            }

            // Called for each row as it is shown. Checked state, tag and listener are set on every
            // call because row views may be reused; skipping one could leave a row showing another
            // row's state or reporting another row's position.
            @Override
            protected void convert(ItemViewHolder holder,String name,int position) {
                holder.setText(R.id.radioButtonPlay,name);
                holder.setVisible(R.id.imageViewSelect, false);
                // Only the row whose position equals selectedIndex is checked; right after a page
                // change that is row 0.
                holder.setChecked(R.id.radioButtonPlay,selectedIndex==position);
                RadioButton radioButton = (RadioButton)holder.getView(R.id.radioButtonPlay);
                radioButton.setTag(position);
                radioButton.setOnClickListener(view -> onItemClicked(instrumentType, view));
            }
        };
        listView.setAdapter(adapter);

        // Looked up in dialogView rather than the activity, because the dialog layout is inflated
        // on its own and is not part of the activity's content view.
        pageButton1 = dialogView.findViewById(R.id.button1);
        pageButton2 = dialogView.findViewById(R.id.button2);
        pageButton3 = dialogView.findViewById(R.id.button3);
        pageButton4 = dialogView.findViewById(R.id.button4);
        pageButton5 = dialogView.findViewById(R.id.button5);
        pageButton6 = dialogView.findViewById(R.id.button6);
        pageButton7 = dialogView.findViewById(R.id.button7);
        pageButton8 = dialogView.findViewById(R.id.button8);
        pageButton9 = dialogView.findViewById(R.id.button9);
        pageButton10 = dialogView.findViewById(R.id.button10);
        pageButton11 = dialogView.findViewById(R.id.button11);
        pageButton12 = dialogView.findViewById(R.id.button12);
        pageButton13 = dialogView.findViewById(R.id.button13);
        pageButton14 = dialogView.findViewById(R.id.button14);
        pageButton15 = dialogView.findViewById(R.id.button15);
        pageButton16 = dialogView.findViewById(R.id.button16);

        // Each button forwards its own fixed page index to showPage through a dedicated handler;
        // button 1 maps to page 0.
        pageButton1.setOnClickListener(this::onSlot0Click);
        pageButton2.setOnClickListener(this::onSlot1Click);
        pageButton3.setOnClickListener(this::onSlot2Click);
        pageButton4.setOnClickListener(this::onSlot3Click);
        pageButton5.setOnClickListener(this::onSlot4Click);
        pageButton6.setOnClickListener(this::onSlot5Click);
        pageButton7.setOnClickListener(this::onSlot6Click);
        pageButton8.setOnClickListener(this::onSlot7Click);

        // Type 0 uses sixteen pages, so buttons 9–16 get handlers for pages 8–15. Type 1 uses
        // eight pages, so its first eight buttons get new captions and the rest are hidden.
        if(instrumentType==0){
            pageButton9.setOnClickListener(this::onSlot8Click);
            pageButton10.setOnClickListener(this::onSlot9Click);
            pageButton11.setOnClickListener(this::onSlot10Click);
            pageButton12.setOnClickListener(this::onSlot11Click);
            pageButton13.setOnClickListener(this::onSlot12Click);
            pageButton14.setOnClickListener(this::onSlot13Click);
            pageButton15.setOnClickListener(this::onSlot14Click);
            pageButton16.setOnClickListener(this::onSlot15Click);
        }else if(instrumentType==1){
            // Captions for type 1 are fixed strings set here; the captions for type 0 are not set
            // in code.
            pageButton1.setText("打击乐1");
            pageButton2.setText("打击乐2");
            pageButton3.setText("打击乐3");
            pageButton4.setText("打击乐4");
            pageButton5.setText("打击乐5");
            pageButton6.setText("打击乐6");
            pageButton7.setText("打击乐7");
            pageButton8.setText("打击乐8");
            pageButton9.setVisibility(View.GONE);
            pageButton10.setVisibility(View.GONE);
            pageButton11.setVisibility(View.GONE);
            pageButton12.setVisibility(View.GONE);
            pageButton13.setVisibility(View.GONE);
            pageButton14.setVisibility(View.GONE);
            pageButton15.setVisibility(View.GONE);
            pageButton16.setVisibility(View.GONE);
        }
    }



    /**
     * Handlers for pages 0–7 are attached for every type. Each forwards only its page index, which
     * showPage multiplies by eight to get the first table entry.
     */
    private void onSlot0Click(View view) {
        showPage(view,0);
    }
    private void onSlot1Click(View view) {
        showPage(view,1);
    }
    private void onSlot2Click(View view) {
        showPage(view,2);
    }
    private void onSlot3Click(View view) {
        showPage(view,3);
    }
    private void onSlot4Click(View view) {
        showPage(view,4);
    }
    private void onSlot5Click(View view) {
        showPage(view,5);
    }
    private void onSlot6Click(View view) {
        showPage(view,6);
    }
    private void onSlot7Click(View view) {
        showPage(view,7);
    }



    /**
     * Handlers for pages 8–15 are attached only when instrumentType is 0.
     */
    private void onSlot8Click(View view) {
        showPage(view,8);
    }
    private void onSlot9Click(View view) {
        showPage(view,9);
    }
    private void onSlot10Click(View view) {
        showPage(view,10);
    }
    private void onSlot11Click(View view) {
        showPage(view,11);
    }
    private void onSlot12Click(View view) {
        showPage(view,12);
    }
    private void onSlot13Click(View view) {
        showPage(view,13);
    }
    private void onSlot14Click(View view) {
        showPage(view,14);
    }
    private void onSlot15Click(View view) {
        showPage(view,15);
    }



    /**
     * Releases the player first, then passes the listener the full label of the checked row on the
     * current page, number prefix included, for example "16-" followed by the name.
     */
    private void onInstrumentSelected(BlocklyInputDialog.OnInputResultListener listener, DialogInterface dialog, int which) {
        player.release();
        listener.onResult(this.instrumentLabels.get(this.selectedIndex));
    }

    /**
     * The cancel path only releases the player; the listener is not called.
     */
    private void onInstrumentCancelled(DialogInterface dialog, int which) {
        player.release();
    }

    /**
     * Posted from showInstrumentDialog after the dialog is shown. It picks the table by type,
     * renders page 0 with button 1 highlighted, and hides the progress bar.
     */
    private void loadInstrumentList(){
        if(this.instrumentType==0){
            this.instrumentNames = getInstrumentNames();
        }else{
           this.instrumentNames = getPercussionNames();
        }
        // pageButton1 is passed because showPage casts its view argument to Button to give it the
        // accent color.
        showPage(pageButton1,0);
        dialogView.findViewById(R.id.progressBar).setVisibility(View.GONE);
    }

    /**
     * Rebuilds instrumentLabels for one page and highlights the tapped button. Colors are reset
     * and the list is scrolled to the top before the range check, so an out-of-range index still
     * moves the highlight but keeps the old rows.
     */
    private void showPage(View button,int index) {

        // All sixteen buttons, hidden ones included, are reset to the normal text color, so
        // afterwards only the passed button carries the accent color.
        int colorSafe = AppUtils2.getColorSafe(activity, R.color.colorText);
        pageButton1.setTextColor(colorSafe);
        pageButton2.setTextColor(colorSafe);
        pageButton3.setTextColor(colorSafe);
        pageButton4.setTextColor(colorSafe);
        pageButton5.setTextColor(colorSafe);
        pageButton6.setTextColor(colorSafe);
        pageButton7.setTextColor(colorSafe);
        pageButton8.setTextColor(colorSafe);
        pageButton9.setTextColor(colorSafe);
        pageButton10.setTextColor(colorSafe);
        pageButton11.setTextColor(colorSafe);
        pageButton12.setTextColor(colorSafe);
        pageButton13.setTextColor(colorSafe);
        pageButton14.setTextColor(colorSafe);
        pageButton15.setTextColor(colorSafe);
        pageButton16.setTextColor(colorSafe);
        ((Button) button).setTextColor(AppUtils2.getColorSafe(activity, R.color.colorAccent));

        this.listView.scrollTo(0,0);
        // The bounds match the page counts: 16 pages for type 0 and 8 for type 1. Any other type
        // has no bound here.
        if(this.instrumentType==0 && index>=16){
            return;
        }else if(this.instrumentType==1 && index>=8){
            return;
        }
        this.instrumentLabels.clear();
        // Reset to the first row because selectedIndex is a position within the page and would
        // otherwise point at an unrelated entry on the new page.
        this.selectedIndex=0;
        int page = index;
        // The page index times eight gives the first table index, and the loop bound is clipped to
        // the table length so a short last page works. Example: the percussion table has 61
        // entries, so page 7 starts at 56 and stops at 61, giving five rows.
        int start = page*8;
        for(int i=start;i<Math.min(start+8,instrumentNames.length);++i){
            // Each entry is an English name, a slash, then a localized name. The limit of 2 keeps
            // everything after the first slash together. Every entry in both tables contains a
            // slash, so sp[1] exists; an entry without one would throw when the app is not in
            // English mode.
            String[] sp = instrumentNames[i].split("/",2);
            String name;
            if(AppConfig.isEnglish()){
                // trim drops the space that most melodic entries carry before the slash, so
                // "Acoustic Grand Piano " becomes "Acoustic Grand Piano".
                name=sp[0].trim();
            }else{
                name=sp[1].trim();
            }
            // Melodic labels use the table index directly: page 2, row 0 gives "16-" followed by
            // the name. Percussion index 8 gives 8+27+128 = 163, so in English mode that row reads
            // "163-Acoustic Bass Drum".
            if(this.instrumentType==0){
                this.instrumentLabels.add(i+"-"+name);
            }else{
                // percussion entries start at key 27 and carry an extra offset of 128
                this.instrumentLabels.add((i+27+128)+"-"+name);
            }
        }
        // Notifying only after the list is rebuilt makes the adapter redraw once, with the new
        // rows and the reset selection together.
        adapter.notifyDataSetChanged();
    }

    /**
     * Melodic table. The number in each label is this array's index, so reordering or inserting
     * entries changes the number reported for every later instrument. A new array is built on each
     * call.
     */
    public static String[] getInstrumentNames(){
        return new String[]{
                "Acoustic Grand Piano /\u5927\u94a2\u7434\uff08\u58f0\u5b66\u94a2\u7434\uff09",
                "Bright Acoustic Piano /\u660e\u4eae\u7684\u94a2\u7434",
                "Electric Grand Piano /\u7535\u94a2\u7434",
                "Honky-tonk Piano /\u9152\u5427\u94a2\u7434",
                "Rhodes Piano /\u67d4\u548c\u7684\u7535\u94a2\u7434",
                "Chorused Piano /\u52a0\u5408\u5531\u6548\u679c\u7684\u7535\u94a2\u7434",
                "Harpsichord /\u7fbd\u7ba1\u952e\u7434\uff08\u62e8\u5f26\u53e4\u94a2\u7434\uff09",
                "Clavichord /\u79d1\u62c9\u7ef4\u79d1\u7279\u7434\uff08\u51fb\u5f26\u53e4\u94a2\u7434\uff09",
                "Celesta /\u94a2\u7247\u7434",
                "Glockenspiel /Glockenspiel",
                "Music box /\u516b\u97f3\u76d2",
                "Vibraphone /\u98a4\u97f3\u7434",
                "Marimba /\u9a6c\u6797\u5df4",
                "Xylophone /\u6728\u7434",
                "Tubular Bells /\u7ba1\u949f",
                "Dulcimer /\u5927\u626c\u7434",
                "Hammond Organ /\u51fb\u6746\u98ce\u7434",
                "Percussive Organ /\u6253\u51fb\u5f0f\u98ce\u7434",
                "Rock Organ /\u6447\u6eda\u98ce\u7434",
                "Church Organ /\u6559\u5802\u98ce\u7434",
                "Reed Organ /\u7c27\u7ba1\u98ce\u7434",
                "Accordian /\u624b\u98ce\u7434",
                "Harmonica /\u53e3\u7434",
                "Tango Accordian /\u63a2\u6208\u624b\u98ce\u7434",
                "Acoustic Guitar (nylon) /\u5c3c\u9f99\u5f26\u5409\u4ed6",
                "Acoustic Guitar (steel) /\u94a2\u5f26\u5409\u4ed6",
                "Electric Guitar (jazz) /\u7235\u58eb\u7535\u5409\u4ed6",
                "Electric Guitar (clean) /\u6e05\u97f3\u7535\u5409\u4ed6",
                "Electric Guitar (muted) /\u95f7\u97f3\u7535\u5409\u4ed6",
                "Overdriven Guitar /\u52a0\u9a71\u52a8\u6548\u679c\u7684\u7535\u5409\u4ed6",
                "Distortion Guitar /\u52a0\u5931\u771f\u6548\u679c\u7684\u7535\u5409\u4ed6",
                "Guitar Harmonics /\u5409\u4ed6\u548c\u97f3",
                "Acoustic Bass /\u5927\u8d1d\u53f8\uff08\u58f0\u5b66\u8d1d\u53f8\uff09",
                "Electric Bass(finger) /\u7535\u8d1d\u53f8\uff08\u6307\u5f39\uff09",
                "Electric Bass (pick) /\u7535\u8d1d\u53f8\uff08\u62e8\u7247\uff09",
                "Fretless Bass /\u65e0\u54c1\u8d1d\u53f8",
                "Slap Bass 1 /\u638c\u51fbBass 1",
                "Slap Bass 2 /\u638c\u51fbBass 2",
                "Synth Bass 1 /\u7535\u5b50\u5408\u6210Bass 1",
                "Synth Bass 2 /\u7535\u5b50\u5408\u6210Bass 2",
                "Violin /\u5c0f\u63d0\u7434",
                "Viola /\u4e2d\u63d0\u7434",
                "Cello /\u5927\u63d0\u7434",
                "Contrabass /\u4f4e\u97f3\u5927\u63d0\u7434",
                "Tremolo Strings /\u5f26\u4e50\u7fa4\u98a4\u97f3\u97f3\u8272",
                "Pizzicato Strings /\u5f26\u4e50\u7fa4\u62e8\u5f26\u97f3\u8272",
                "Orchestral Harp /\u7ad6\u7434",
                "Timpani /\u5b9a\u97f3\u9f13",
                "String Ensemble 1 /\u5f26\u4e50\u5408\u594f\u97f3\u82721",
                "String Ensemble 2 /\u5f26\u4e50\u5408\u594f\u97f3\u82722",
                "Synth Strings 1 /\u5408\u6210\u5f26\u4e50\u5408\u594f\u97f3\u82721",
                "Synth Strings 2 /\u5408\u6210\u5f26\u4e50\u5408\u594f\u97f3\u82722",
                "Choir Aahs /\u4eba\u58f0\u5408\u5531\u201c\u554a\u201d",
                "Voice Oohs /\u4eba\u58f0\u201c\u561f\u201d",
                "Synth Voice /\u5408\u6210\u4eba\u58f0",
                "Orchestra Hit /\u7ba1\u5f26\u4e50\u6572\u51fb\u9f50\u594f",
                "Trumpet /\u5c0f\u53f7",
                "Trombone /\u957f\u53f7",
                "Tuba /\u5927\u53f7",
                "Muted Trumpet /\u52a0\u5f31\u97f3\u5668\u5c0f\u53f7",
                "French Horn /\u6cd5\u56fd\u53f7\uff08\u5706\u53f7\uff09",
                "Brass Section /\u94dc\u7ba1\u7ec4\uff08\u94dc\u7ba1\u4e50\u5668\u5408\u594f\u97f3\u8272\uff09",
                "Synth Brass 1 /\u5408\u6210\u94dc\u7ba1\u97f3\u82721",
                "Synth Brass 2 /\u5408\u6210\u94dc\u7ba1\u97f3\u82722",
                "Soprano Sax /\u9ad8\u97f3\u8428\u514b\u65af\u98ce",
                "Alto Sax /\u6b21\u4e2d\u97f3\u8428\u514b\u65af\u98ce",
                "Tenor Sax /\u4e2d\u97f3\u8428\u514b\u65af\u98ce",
                "Baritone Sax /\u4f4e\u97f3\u8428\u514b\u65af\u98ce",
                "Oboe /\u53cc\u7c27\u7ba1",
                "English Horn /\u82f1\u56fd\u7ba1",
                "Bassoon /\u5df4\u677e\uff08\u5927\u7ba1\uff09",
                "Clarinet /\u5355\u7c27\u7ba1\uff08\u9ed1\u7ba1\uff09",
                "Piccolo /\u77ed\u7b1b",
                "Flute /\u957f\u7b1b",
                "Recorder /\u7ad6\u7b1b",
                "Pan Flute /\u6392\u7bab",
                "Bottle Blow /Bottle Blow",
                "Shakuhachi /\u65e5\u672c\u5c3a\u516b",
                "Whistle /\u53e3\u54e8\u58f0",
                "Ocarina /\u5965\u5361\u96f7\u90a3",
                "Lead 1 (square) /\u5408\u6210\u4e3b\u97f31\uff08\u65b9\u6ce2\uff09",
                "Lead 2 (sawtooth) /\u5408\u6210\u4e3b\u97f32\uff08\u952f\u9f7f\u6ce2\uff09",
                "Lead 3 (caliope lead) /\u5408\u6210\u4e3b\u97f33",
                "Lead 4 (chiff lead) /\u5408\u6210\u4e3b\u97f34",
                "Lead 5 (charang) /\u5408\u6210\u4e3b\u97f35",
                "Lead 6 (voice) /\u5408\u6210\u4e3b\u97f36\uff08\u4eba\u58f0\uff09",
                "Lead 7 (fifths) /\u5408\u6210\u4e3b\u97f37\uff08\u5e73\u884c\u4e94\u5ea6\uff09",
                "Lead 8 (bass+lead) /\u5408\u6210\u4e3b\u97f38\uff08\u8d1d\u53f8\u52a0\u4e3b\u97f3\uff09",
                "Pad 1 (new age) /\u5408\u6210\u97f3\u82721\uff08\u65b0\u4e16\u7eaa\uff09",
                "Pad 2 (warm) /\u5408\u6210\u97f3\u82722\uff08\u6e29\u6696\uff09",
                "Pad 3 (polysynth) /\u5408\u6210\u97f3\u82723",
                "Pad 4 (choir) /\u5408\u6210\u97f3\u82724\uff08\u5408\u5531\uff09",
                "Pad 5 (bowed) /\u5408\u6210\u97f3\u82725",
                "Pad 6 (metallic) /\u5408\u6210\u97f3\u82726\uff08\u91d1\u5c5e\u58f0\uff09",
                "Pad 7 (halo) /\u5408\u6210\u97f3\u82727 \uff08\u5149\u73af\uff09",
                "Pad 8 (sweep) /\u5408\u6210\u97f3\u82728",
                "FX 1 (rain) /\u5408\u6210\u6548\u679c 1 \u96e8\u58f0",
                "FX 2 (soundtrack) /\u5408\u6210\u6548\u679c 2 \u97f3\u8f68",
                "FX 3 (crystal) /\u5408\u6210\u6548\u679c 3 \u6c34\u6676",
                "FX 4 (atmosphere) /\u5408\u6210\u6548\u679c 4 \u5927\u6c14",
                "FX 5 (brightness) /\u5408\u6210\u6548\u679c 5 \u660e\u4eae",
                "FX 6 (goblins) /\u5408\u6210\u6548\u679c 6 \u9b3c\u602a",
                "FX 7 (echoes) /\u5408\u6210\u6548\u679c 7 \u56de\u58f0",
                "FX 8 (sci-fi) /\u5408\u6210\u6548\u679c 8 \u79d1\u5e7b",
                "Sitar /\u897f\u5854\u5c14\uff08\u5370\u5ea6\uff09",
                "Banjo /\u73ed\u5353\u7434\uff08\u7f8e\u6d32\uff09",
                "Shamisen /\u4e09\u6627\u7ebf\uff08\u65e5\u672c\uff09",
                "Koto /\u5341\u4e09\u5f26\u7b5d\uff08\u65e5\u672c\uff09",
                "Kalimba /\u5361\u6797\u5df4",
                "Bagpipe /\u98ce\u7b1b",
                "Fiddle /\u6c11\u65cf\u63d0\u7434",
                "Shanai /\u5c71\u5948",
                "Tinkle Bell /\u53ee\u5f53\u94c3",
                "Agogo /Agogo",
                "Steel Drums /\u94a2\u9f13",
                "Woodblock /\u6728\u9c7c",
                "Taiko Drum /\u592a\u9f13",
                "Melodic Tom /\u901a\u901a\u9f13",
                "Synth Drum /\u5408\u6210\u9f13",
                "Reverse Cymbal /\u94dc\u94b9",
                "Guitar Fret Noise /\u5409\u4ed6\u6362\u628a\u6742\u97f3",
                "Breath Noise /\u547c\u5438\u58f0",
                "Seashore /\u6d77\u6d6a\u58f0",
                "Bird Tweet /\u9e1f\u9e23",
                "Telephone Ring /\u7535\u8bdd\u94c3",
                "Helicopter /\u76f4\u5347\u673a",
                "Applause /\u9f13\u638c\u58f0",
                "Gunshot /\u67aa\u58f0"
        };
    }

    /**
     * Percussion table. Its index plus 155 forms the label number, for example index 0 gives 155
     * and index 60 gives 215, so inserting or reordering entries shifts every later number. A new
     * array is built on each call.
     */
    public static String[] getPercussionNames(){
        return new String[]{

                "Hi Q/\u6fc0\u5149\u67aa\u58f0",
                "Synth Slap/\u5408\u6210\u62cd\u97f3",
                "Scratch 2/\u9ad8\u97f3\u5237\u97f3",
                "Scratch 1/\u4f4e\u97f3\u5237\u97f3",
                "Sticks/\u9f13\u69cc",
                "Square Click/\u6572\u65b9\u677f",
                "Metronome Click/\u8282\u62cd\u5668",
                "Metronome Bell/\u8282\u62cd\u5668\u91cd\u97f3",
                "Acoustic Bass Drum/\u4f4e\u97f3\u5927\u9f13",
                "Bass Drum 1/\u9ad8\u97f3\u5927\u9f13",
                "Side Stick/\u9f13\u8fb9",
                "Acoustic Snare/\u5c0f\u9f13",
                "Hand Clap/\u62cd\u624b\u58f0",
                "Electric Snare/\u7535\u5b50\u5c0f\u9f13",
                "Low Floor Tom/\u4f4e\u97f3\u843d\u5730\u55f5\u9f13",
                "Closed Hi-Hat/\u5408\u97f3\u8e29\u9572",
                "High Floor Tom/\u9ad8\u97f3\u843d\u5730\u55f5\u9f13",
                "Pedal Hi-Hat/\u8e0f\u97f3\u8e29\u9572",
                "Low Tom/\u4f4e\u97f3\u55f5\u9f13",
                "Open Hi-Hat/\u5f00\u97f3\u8e29\u9572",
                "Low-Mid Tom/\u4e2d\u4f4e\u97f3\u55f5\u9f13",
                "Hi-Mid Tom/\u4e2d\u9ad8\u97f3\u55f5\u9f13",
                "Crash Cymbal 1/\u4f4e\u7838\u97f3\u9572",
                "High Tom/\u9ad8\u97f3\u55f5\u9f13",
                "Ride Cymbal 1/\u4f4e\u6d6e\u97f3\u9572",
                "Chinese Cymbal/\u4e2d\u56fd\u9572",
                "Ride Bell/\u6d6e\u97f3\u9572\u7897",
                "Tambourine/\u94c3\u9f13",
                "Splash Cymbal/\u6e85\u97f3\u9572",
                "Cowbell/\u725b\u94c3",
                "Crash Cymbal 2/\u9ad8\u7838\u97f3\u9572",
                "Vibraslap/\u98a4\u97f3\u53c9",
                "Ride Cymbal 2/\u9ad8\u6d6e\u97f3\u9572",
                "Hi Bongo/\u9ad8\u97f3\u90a6\u6208",
                "Low Bongo/\u4f4e\u97f3\u90a6\u6208",
                "Mute Hi Conga/\u5f31\u97f3\u5eb7\u52a0",
                "Open Hi Conga/\u9ad8\u97f3\u5eb7\u52a0",
                "Low Conga/\u4f4e\u97f3\u5eb7\u52a0",
                "High Timbale/\u9ad8\u97f3\u94dc\u9f13",
                "Low Timbale/\u4f4e\u97f3\u94dc\u9f13",
                "High Agogo/\u9ad8\u97f3\u62c9\u4e01\u6253\u94c3",
                "Low Agogo/\u4f4e\u97f3\u62c9\u4e01\u6253\u94c3",
                "Cabasa/\u6c99\u9524",
                "Maracas/\u54cd\u846b\u82a6",
                "Short Whistle/\u77ed\u54e8",
                "Long Whistle/\u957f\u54e8",
                "Short Guiro/\u77ed\u952f\u7434",
                "Long Guiro/\u957f\u952f\u7434",
                "Claves/\u51fb\u6746",
                "Hi Wood Block/\u9ad8\u97f3\u6728\u5757",
                "Low Wood Block/\u4f4e\u97f3\u6728\u5757",
                "Mute Cuica/\u5f31\u97f3\u5409\u52a0",
                "Open Cuica/\u5f00\u97f3\u5409\u52a0",
                "Mute Triangle/\u5f31\u97f3\u4e09\u89d2\u94c1",
                "Open Triangle/\u5f00\u97f3\u4e09\u89d2\u94c1",
                "Shaker/\u6c99\u9524\u9ad8",
                "Jingle Bell/\u94c3\u94db",
                "Bell Tree/\u94c3\u6811",
                "Castanets/\u54cd\u677f",
                "Mute Surdo/\u5f31\u97f3\u745f\u591a",
                "Open Surdo/\u5f00\u97f3\u745f\u591a",

        };
    }
    /**
     * Returns without showing anything when the listener is null. The title defaults to the
     * percussion text and switches to the melodic one only for type 0.
     */
    public void showInstrumentDialog(BlocklyInputDialog.OnInputResultListener listener){
        if(listener==null){
            return;
        }
        String title="选择打击乐器";
        if(this.instrumentType==0){
            title = "选择基本乐器";
        }

        // Both lambdas capture this object, so the confirm callback reads the selectedIndex and
        // instrumentLabels last set by showPage and by row taps.
        DialogHelper.buildDialog(activity, dialogView, title, (dialog, which) -> this.onInstrumentSelected(listener, dialog, which),
                (dialog, which) -> this.onInstrumentCancelled(dialog, which), true)
                .show();
        // The dialog is shown before the list is filled. Loading runs 100 ms later on the view's
        // message queue, and loadInstrumentList hides the progress bar once page 0 is in place.
        dialogView.postDelayed(this::loadInstrumentList,100);
    }
}
