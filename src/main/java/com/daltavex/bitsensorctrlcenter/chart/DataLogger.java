/*
 * Reads and writes tab-separated sensor log text files through static state shared by the whole
 * app. load parses one log into labels (times) and values (numbers), and also fills unit,
 * sensorName and content; each load replaces what the previous load left in the lists. writeRecord
 * appends a timestamped row to a file named by updateFileName, first writing a header block
 * whenever the collector reports collection as not done. updateFileName must run before
 * writeRecord, which does nothing while fileName is still null.
 */
package com.daltavex.bitsensorctrlcenter.chart;

import android.annotation.SuppressLint;

import com.daltavex.bitsensorctrlcenter.DataCollector;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import view.Field2;

@SuppressLint("SimpleDateFormat")
public class DataLogger {
    public static String unit = "";//标量单位
    public static ArrayList<String> labels = new ArrayList<>();//X轴的标签值
    public static List<Double> values = new ArrayList<>();//Y轴的数值
    public static boolean valid = true;//数据是否有效
    public static StringBuffer content = new StringBuffer("");//文件内容
    public static String sensorName = "";//传感器名称

    private static String fileName;

    /**
     * 刷新文件名
     */
    public static void updateFileName() {
        // Names have one-second resolution, so two calls within the same second give the same name
        // and later records are appended to the same file.
        fileName = getFileTimestamp() + ".txt";
    }

    /**
     * 获取当前时间戳
     */
    public static String getTimestamp() {
        // A new formatter is built on each call, so no SimpleDateFormat instance is shared between
        // threads.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(new Date(System.currentTimeMillis()));
    }

    /**
     * 获取文件名时间戳
     */
    public static String getFileTimestamp() {
        return new SimpleDateFormat("yyyy年MM月dd日HH时mm分ss秒", Locale.CHINA).format(new Date(System.currentTimeMillis()));
    }

    /**
     * 加载保存的日志文件
     */
    public static boolean load(String filePath) {
        labels.clear();
        values.clear();
        content = new StringBuffer();
        sensorName = "";

        try (BufferedReader fileBufferedReader = new BufferedReader(new FileReader(filePath))) {
            String line;
            valid = true;
            while ((line = fileBufferedReader.readLine()) != null) {
                content.append(line).append('\n');
                if (line.startsWith("单位")) {//单位
                    // The header line is written as "单位", a tab and then the unit, so index 3
                    // starts just after the tab; an empty unit was written as "-", so "-" is what
                    // comes back here.
                    unit = line.substring(3);
                    continue;
                } else if (line.startsWith("传感器名称")) {//传感器名称
                    // Five characters plus a tab put the name at index 6; there is no continue
                    // here, but the line is still skipped by the digit test below.
                    sensorName = line.substring(6).trim();
                }

                if (line.isEmpty()) {
                    continue;
                }
                char c = line.charAt(0);
                // Only rows starting with a digit are data; header lines such as "起始时间" or "时间"
                // end here.
                if (c < '0' || c > '9') {
                    continue;
                }

                //格式: yyyy-MM-dd HH:mm:ss<Tab>数值
                String[] splits = line.split("\t", 2);
                // A limit of 2 keeps any further tabs inside splits[1], where they make the number
                // parse fail.
                if (splits.length != 2) {
                    continue;
                }
                // From a first field shaped "yyyy-MM-dd HH:mm:ss", only the "HH:mm:ss" half
                // becomes the X-axis label and the date is dropped.
                String[] dateTimes = splits[0].split(" ", 2);//日期和时间
                if (dateTimes.length != 2) {
                    continue;
                }

                try {
                    // The value is parsed before either list is added to, so labels and values
                    // always stay the same length.
                    double deviceDataValue = Double.parseDouble(splits[1]);
                    values.add(deviceDataValue);
                    labels.add(dateTimes[1]);
                } catch (Exception e) {
                    // A bad number only clears valid; the row is dropped, reading goes on, and
                    // load still returns true.
                    valid = false;
                }
            }

        } catch (IOException e) {
            e.printStackTrace();
            // Rows read before the I/O error stay in labels, values and content.
            return false;
        }

        return true;
    }


    /**
     * 写入新传感器的标头
     */
    private static void writeHeader(final BufferedWriter bufferedWriter, final String flagName, final Field2 field, final String dateTime, final int collectInterval) throws IOException {
        //写入器为空时抛出异常
        if (bufferedWriter == null) {
            throw new IOException("bufferedWriter is null");
        }
        if (field == null) {
            // With no field, no header is written at all, but the record row is still written by
            // the caller.
            return;
        }

        //写入文件表头
        bufferedWriter.write("传感器名称" + '\t' + flagName);//传感器名称
        bufferedWriter.newLine();
        bufferedWriter.write("起始时间" + '\t' + dateTime);//记录时间
        bufferedWriter.newLine();
        bufferedWriter.write("采集间隔" + '\t' + collectInterval + "(单位：秒)");//采集间隔
        bufferedWriter.newLine();
        String unit = field.getUnit();//标量单位
        // An empty unit is stored as "-" so the line always has text after the tab.
        bufferedWriter.write("单位" + '\t' + (unit.length() == 0 ? "-" : unit));
        bufferedWriter.newLine();
        bufferedWriter.write("时间" + '\t' + "数值");
        bufferedWriter.newLine();
    }

    /**
     * 添加一条记录
     */
    public static void writeRecord(DataCollector dataCollector, Field2 field, String flagName, String fileDir, String content) {
        // A null content or a fileName that was never set drops the record without any error.
        if (content != null && fileName != null) {
            File file = new File(fileDir);
            if (!file.exists()) {
                file.mkdirs();
            }

            String filePath = fileDir + "/" + fileName;
            // Append mode: every record for the current fileName goes onto the end of the same
            // file.
            try (BufferedWriter bufferedWriter = new BufferedWriter(new FileWriter(filePath, true))) {

                String dateTime = getTimestamp();
                if (!dataCollector.isCollectDone()) {
                    // Whenever isCollectDone returns false, a header block is written just before
                    // the row in the same write.
                    writeHeader(bufferedWriter, flagName, field, dateTime, dataCollector.getPlan().getInterval());
                }

                bufferedWriter.write(dateTime + '\t' + content);
                bufferedWriter.newLine();
                bufferedWriter.flush();
            } catch (IOException e) {
                // Write failures are only printed; the caller gets no signal that the record was
                // lost.
                e.printStackTrace();
            }
        }
    }
}
