/*
 * Maps a statement code from CodeItem.opcodeOf to a new CodeItem subclass bound to the given host
 * and shared edit field. A caller can classify a text line with opcodeOf, create the item here and
 * then fill it with applyParsed. Any code without a case, including the 0xffff that opcodeOf gives
 * for unknown text, yields null, so callers must check the result.
 */
package app.codeblock;

import android.widget.EditText;

import host.ProgramHost;

public class CodeItemFactory {
    /**
     * Each call builds a new item, which inflates its layout and clears the shared edit field in
     * the CodeItem constructor.
     */
    public static CodeItem create(ProgramHost winProgram, EditText editField, int opcode) {
        CodeItem item = null;

        // Case values must match those returned by CodeItem.opcodeOf. 0xC00c here and 0xc00c there
        // are the same number.
        switch (opcode) {
            case 0x0001:
                item = new TimerItem(winProgram, editField);//时间事件
                break;
            case 0x4000:
                item = new LabelItem(winProgram, editField);//标签 | 标签序号 : (该行被跳转)
                break;
            case 0x4002:
                item = new GotoItem(winProgram, editField);//跳转 | goto label[标签序号]；
                break;
            case 0x4003:
                item = new GosubItem(winProgram, editField);//调用子程序 | gosub label[标签序号]；
                break;
            case 0xC004:
                item = new ReturnItem(winProgram, editField);//子程序返回 | return；
                break;
            case 0x4005:
                item = new IfElseItem(winProgram, editField);//有then的if语句
                break;
            case 0x4006:
                item = new IfItem(winProgram, editField);//无then的if语句，需要与else和endif配合使用
                break;
            case 0x8007:
                item = new ElseItem(winProgram, editField);//无then的if语句的答案，假值的分支；else
                break;
            case 0xC008:
                item = new EndifItem(winProgram, editField);//无then的if语句的结束 | endif；
                break;
            case 0x0009:
                item = new LetItem(winProgram, editField);//赋值 | let
                break;
            case 0x000a:
                item = new DelayItem(winProgram, editField);//延时(百毫秒) | dl
                break;
            case 0x400b:
                item = new ForItem(winProgram, editField);//循环首 | for i=0 to 200
                break;
            case 0xC00c:
                item = new NextItem(winProgram, editField);//循环尾 | next
                break;
            case 0x000d:
                item = new SweepItem(winProgram, editField);//扫描播报dc，dc = [远程变量],[初始数值或表达式],[结束数值或表达式],[延时百毫秒数值或表达式]
                break;
            case 0x000e:
                item = new PnItem(winProgram, editField);//持续播报 | pn
                break;
            case 0x000f:
                item = new AlarmItem(winProgram, editField);//蜂鸣设置，al = [受控变量],[-1或者0或1]
                break;
            case 0x0010:
                item = new NcItem(winProgram, editField);//推送控制字 | nc
                break;
        }

        // Null when no case matched.
        return item;
    }
}
