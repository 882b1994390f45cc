package com.google.blockly.model;

import android.text.TextUtils;

import com.google.blockly.utils.BlockLoadingException;

import org.json.JSONObject;

/**
 * FieldMatrix is the model component of a matrix field. It holds eight 16-bit row values,
 * serialized as a "0x"-prefixed hex string of 32 digits.
 */
public class FieldMatrix extends Field {

    /**
     *<p>
     * Field matrix create form JSON file.
     */
  public static FieldMatrix fromJson(JSONObject json)
          throws BlockLoadingException {
    String name = json.optString("name");
    if (TextUtils.isEmpty(name)) {
      throw new BlockLoadingException(
              "field_matrix \"name\" attribute must not be empty.");
    }
    String defaultMatrixCode = json.optString("matrixCode");

    return new FieldMatrix(name,defaultMatrixCode);
  }

  public static final String DEFAULT_MATRIX_STRING="0x01000200030004000500060007000800";

  private int[] matrixData = {
          0x100, 0x200, 0x300, 0x400,
          0x500, 0x600, 0x700, 0x800};

  private String matrixCode;

  /**
   * Constructor with the default matrix value
   * @param name field matrix name
   */
  public FieldMatrix(String name ){
    this( name, DEFAULT_MATRIX_STRING );
  }

  /**
   * Constructor with a given matrixCode value
   * @param name field matrix name
   * @param matrixCode the default matrix value
   */
  public FieldMatrix(String name, String matrixCode) {
    super(name, 10);
    // matrixCode starts out null here, so any valid code is parsed.
    setMatrixCode( matrixCode );
  }

  /**
   *<p>
   * return matrix code for serialization
   */
  public String getMatrixCode(){
    return this.matrixCode;
  }

  /**
   * <p>
   * return matrix data for display
   */
  public int[] getMatrixData(){
    return this.matrixData;
  }

  @Override
  public String getSerializedValue(){
    return this.matrixCode;
  }

  public void resetContentAndFireChangeEvent(){
    final String oldValue = getSerializedValue();
    //reset to default value
    matrixCode=DEFAULT_MATRIX_STRING;

    final String newValue = getSerializedValue();
    //reset matrixData
    for( int i=0;i<8;i++){
      // (i+1)<<8 gives 0x100 through 0x800, the same rows as DEFAULT_MATRIX_STRING ("0100" to
      // "0800").
      matrixData[i] = (i+1)<<8;

    }

    fireValueChanged( oldValue, newValue);
  }

  @Override
  public boolean setFromString(String matrixCode) {
    return setMatrixCode( matrixCode);
  }

  public boolean setMatrixCode( String matrixCode) {
    if( TextUtils.isEmpty(matrixCode) ){
      // Empty or null input resets to the default but still returns true.
      resetContentAndFireChangeEvent();
    }else{
      // 34 is "0x" plus 32 hex digits, four for each of the eight rows. Any other length or prefix
      // resets to the default and returns false.
      if( matrixCode.length() != 34 || !matrixCode.startsWith("0x")) {
        resetContentAndFireChangeEvent();
        return false;
      }
      try{
        // An unchanged code fires no change event.
        if( !matrixCode.equals(this.matrixCode)){

          final String oldValue = getSerializedValue();

          // each row is four hex digits following the "0x" prefix
          for( int i =0;i<8;i++){
            // Row i spans characters 2+4i to 6+4i, so row 1 is "0200" in the default string.
            String matrixString = matrixCode.substring(2+i*4,2+(i+1)*4);

            matrixData[i] = Integer.parseInt(matrixString,16);
          }

          this.matrixCode =matrixCode;

          final String newValue = getSerializedValue();
          fireValueChanged(oldValue, newValue);
        }
      }catch(Exception e ){
        // A parse failure may leave earlier rows already overwritten, so everything resets to the
        // default.
        resetContentAndFireChangeEvent();
        return false;
      }
    }
    return true;
  }

  @Override
  public FieldMatrix clone() {
    return new FieldMatrix( getName(),matrixCode);
  }
}
