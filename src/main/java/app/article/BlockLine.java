/*
 * Holds one numbered program line, split at its first '#' into trimmed code and comment; parse
 * reads "number rest" text, and toLine rejoins code and comment.
 */
package app.article;

public class BlockLine {

    private String code, comment="";
    private final int number;

    public BlockLine(int number, String theWordsInALine) {
        this.number = number;
        String[] words = splitHash(theWordsInALine);
        this.code = words[0].trim();
        if(words.length > 1){
            this.comment = words[1].trim();
        }
    }

    /**
     * For "10   goto 2 # loop", whitespace collapses, the number is 10, the code is "goto 2" and
     * the comment is "loop"; a missing space, a non-integer, or a number of 0 or less gives null.
     */
    public static BlockLine parse(String theLine){
        theLine = theLine.trim().replaceAll("\\s{1,}", " ");
        String[] words1 = theLine.split(" ", 2);
        if(words1.length < 2){
            return null;
        }
        int lineNumber;
        try{
            lineNumber = Integer.parseInt(words1[0]);
        }catch (Exception e){
            return null;
        }
        if (lineNumber <= 0) {
            return null;
        }
        return new BlockLine(lineNumber, words1[1].trim());
    }

    public static BlockLine create(String def, int number){
        def = def.trim().replaceAll("\\s{1,}", " ");
        return new BlockLine(number, def);
    }

    public static String[] splitHash(String def){
        return def.split("#", 2);
    }

    public String getComment() {
        return comment;
    }

    public String getCode() {
        return code;
    }

    public String toLine(){
        if(comment.length() > 0){
            return code + "#" + comment;
        }
        return code;
    }

    /**
     * Returns the first word of the code, e.g. "goto" for "goto 2".
     */
    public String getCommand() {
        return code.split(" ", 2)[0];
    }

    public int getNumber() {
        return number;
    }

    public void setCode(String code) {
        this.code = code;
    }
}
