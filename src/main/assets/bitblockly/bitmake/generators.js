// Code generators of the BitMake blocks: on-screen components, their events and device outputs
// (sent to the device the program runs for, b_deviceAddr).
// Component types are ComponentFactory.ComponentType ordinals (0 text, 1 button, 2 switch, ...).
var JS = Blockly.JavaScript;

JS['uibtn_create'] = function(block) {
  return 'BitBlockly.CreateUI(1, ' + block.getFieldValue('ID') + ', ' + block.getFieldValue('LEFT') + ', ' +
      block.getFieldValue('TOP') + ', ' + (JS.valueToCode(block, 'TEXT', JS.ORDER_NONE) || "''") + ", '" + block.id + "');\n";
};
JS['uicmp_create'] = function(block) {
  return 'BitBlockly.CreateUI(' + block.getFieldValue('TYPE') + ', ' + block.getFieldValue('ID') + ', ' +
      block.getFieldValue('LEFT') + ', ' + block.getFieldValue('TOP') + ', ' +
      (JS.valueToCode(block, 'TEXT', JS.ORDER_NONE) || "''") + ", '" + block.id + "');\n";
};
JS['uibtn_setval'] = function(block) {
  return 'BitBlockly.SetUIValue(1, ' + block.getFieldValue('ID') + ', ' + (JS.valueToCode(block, 'TEXT', JS.ORDER_NONE) || "''") + ');\n';
};
JS['button_event'] = function(block) {
  return "BitBlockly.OnEvent('button:" + block.getFieldValue('ID') + ':' + block.getFieldValue('EVENT') + "', '" +
      block.id + "', function(param) {\n" + JS.statementToCode(block, 'DO') + '});\n';
};
JS['switch_event'] = function(block) {
  return "BitBlockly.OnEvent('switch:" + block.getFieldValue('ID') + ':' + block.getFieldValue('STATE') + "', '" +
      block.id + "', function(param) {\n" + JS.statementToCode(block, 'DO') + '});\n';
};
JS['device_output'] = function(block) {
  return 'BitBlockly.SendSensor(' + block.getFieldValue('TYPE') + ', ' + (JS.valueToCode(block, 'VALUE', JS.ORDER_NONE) || '0') +
      ', b_deviceAddr, 0);\n';
};
// Piano mini: the last key pressed is its param 0.
JS['piano_last_key'] = function(block) {
  return ['BitBlockly.GetSensor(0, b_deviceAddr)', JS.ORDER_FUNCTION_CALL];
};
// Seek bar and joystick events (SeekBarComponent, JoystickItem): '<type>:<id>:down|drag|up'.
JS['uicmp_event'] = function(block) {
  return "BitBlockly.OnEvent('" + block.getFieldValue('TYPE') + ':' + block.getFieldValue('ID') + ':' +
      block.getFieldValue('EVENT') + "', '" + block.id + "', function(param) {\n" + JS.statementToCode(block, 'DO') + '});\n';
};
// The instrument's number, the part of its label before '-' (MidiInstrumentDialog, "18-...").
JS['piano_instrument'] = function(block) {
  return [String(parseInt(block.getFieldValue('NAME'), 10) || 0), JS.ORDER_ATOMIC];
};
// Components placed by number inputs, and the button values (ButtonWidget.applyCommand): image,
// QR code, camera, shape, dot screen ('<cmd>#<width>#<height>#...'), position, size and move.
// A value input (bracketed unless it is one term, so that '+' joins it as a whole), or dflt.
function bitmakeValue(block, name, dflt) {
  return JS.valueToCode(block, name, JS.ORDER_MULTIPLICATION) || dflt;
}
function bitmakeSize(block) {
  return block.getFieldValue('WIDTH') + '#' + block.getFieldValue('HEIGHT') + '#';
}
JS['uibtn_create_n'] = function(block) {
  return 'BitBlockly.CreateUI(1, ' + block.getFieldValue('ID') + ', ' + bitmakeValue(block, 'LEFT', '0') + ', ' +
      bitmakeValue(block, 'TOP', '0') + ', ' + bitmakeValue(block, 'TEXT', "''") + ", '" + block.id + "');\n";
};
JS['uicmp_create_n'] = function(block) {
  return 'BitBlockly.CreateUI(' + block.getFieldValue('TYPE') + ', ' + block.getFieldValue('ID') + ', ' +
      bitmakeValue(block, 'LEFT', '0') + ', ' + bitmakeValue(block, 'TOP', '0') + ', ' +
      bitmakeValue(block, 'TEXT', "''") + ", '" + block.id + "');\n";
};
JS['uibtn_setval_n'] = function(block) {
  return 'BitBlockly.SetUIValue(1, ' + bitmakeValue(block, 'ID', '1') + ', ' + bitmakeValue(block, 'TEXT', "''") + ');\n';
};
// The height follows the width ('-1' keeps the button's ratio).
JS['uicmp_setwidth'] = function(block) {
  return 'BitBlockly.SetUIValue(1, ' + block.getFieldValue('ID') + ", 's#' + " + bitmakeValue(block, 'WIDTH', '0') + " + '#-1');\n";
};
JS['uicmp_html_font'] = function(block) {
  return ["'<bitfont size=\"' + " + bitmakeValue(block, 'SIZE', '16') + " + '\" color=\"" + block.getFieldValue('COLOUR') +
      "\">' + " + bitmakeValue(block, 'TEXT', "''") + " + '</bitfont>'", JS.ORDER_ADDITION];
};
JS['uicmp_imgfile'] = function(block) {
  return [JSON.stringify('i#' + bitmakeSize(block) + block.getFieldValue('FILE')), JS.ORDER_ATOMIC];
};
JS['uicmp_qrcode'] = function(block) {
  return ["'q#" + bitmakeSize(block) + "' + " + bitmakeValue(block, 'TEXT', "''"), JS.ORDER_ADDITION];
};
JS['uicmp_camera'] = function(block) {
  return [JSON.stringify('i#' + bitmakeSize(block) + block.getFieldValue('CAMERA')), JS.ORDER_ATOMIC];
};
// '$shape$<type>,<colour>,<line width>,<filled>[,<start angle>,<end angle>]'
JS['uicmp_shape'] = function(block) {
  return [JSON.stringify('i#' + bitmakeSize(block) + '$shape$' + block.getFieldValue('SHAPE') + ',' + block.getFieldValue('COLOUR') +
      ',' + block.getFieldValue('LINE') + ',' + (block.getFieldValue('FILL') == 'TRUE')), JS.ORDER_ATOMIC];
};
JS['uicmp_shape_n'] = function(block) {
  return ["'i#" + bitmakeSize(block) + '$shape$' + block.getFieldValue('SHAPE') + ',' + block.getFieldValue('COLOUR') +
      ",2,true,' + " + bitmakeValue(block, 'START', '0') + " + ',' + " + bitmakeValue(block, 'END', '360'), JS.ORDER_ADDITION];
};
// 'l#<width>#<height>#<rotated>,<dots drawn>,<colour>'
JS['uicmp_dotscr'] = function(block) {
  return [JSON.stringify('l#' + bitmakeSize(block) + (block.getFieldValue('ROTATE') == 'TRUE') + ',true,' +
      block.getFieldValue('COLOUR')), JS.ORDER_ATOMIC];
};
JS['uicmp_btnpos'] = function(block) {
  return ["'p#' + " + bitmakeValue(block, 'X', '0') + " + '#' + " + bitmakeValue(block, 'Y', '0'), JS.ORDER_ADDITION];
};
JS['uicmp_btnsize'] = function(block) {
  return ["'s#' + " + bitmakeValue(block, 'WIDTH', '-1') + " + '#' + " + bitmakeValue(block, 'HEIGHT', '-1'), JS.ORDER_ADDITION];
};
JS['uicmp_btnmove'] = function(block) {
  return ["'m#" + block.getFieldValue('AXIS') + "#' + " + bitmakeValue(block, 'VALUE', '0'), JS.ORDER_ADDITION];
};
// The AI model and the labels it reports ('|'-separated, picked in the editor's label list).
JS['set_ai_model_param'] = function(block) {
  return "BitBlockly.LoadModel('" + block.getFieldValue('NAME') + "', " + bitmakeValue(block, 'LABELS', "''") + ');\n';
};
JS['ai_labels'] = function(block) {
  return [JSON.stringify(String(block.getFieldValue('LABELS'))), JS.ORDER_ATOMIC];
};
// A function of the program, called by its name (picked in the editor's function list).
function bitmakeFunction(name) {
  return 'f_' + String(name).replace(/[^A-Za-z0-9_]/g, function(c) { return '_' + c.charCodeAt(0); });
}
JS['controls_function'] = function(block) {
  return 'function ' + bitmakeFunction(block.getFieldValue('NAME')) + '() {\n' + JS.statementToCode(block, 'DO') + '}\n';
};
JS['controls_function_call'] = function(block) {
  return bitmakeFunction(block.getFieldValue('FUNC')) + '();\n';
};
// Camera, phone sensors, component commands, screen panels, sharing and MQTT.
JS['camera_action'] = function(block) {
  return 'BitBlockly.' + block.getFieldValue('ACTION') + ';\n';
};
JS['camera_take_photo'] = function(block) {
  return 'BitBlockly.TakePhoto(' + bitmakeValue(block, 'NAME', "''") + ');\n';
};
JS['camera_mode'] = function(block) {
  return 'BitBlockly.CameraOperation(' + block.getFieldValue('MODE') + ');\n';
};
JS['camera_track_color'] = function(block) {
  return 'BitBlockly.SetTrackColor(' + block.getFieldValue('INDEX') + ');\n';
};
JS['camera_brightness'] = function(block) {
  return 'BitBlockly.SetBrightness(' + bitmakeValue(block, 'VALUE', '-1') + ');\n';
};
JS['phone_sensor_open'] = function(block) {
  return 'BitBlockly.OpenSensor(' + block.getFieldValue('TYPE') + ');\n';
};
JS['phone_sensor_close'] = function(block) {
  return 'BitBlockly.CloseSensors();\n';
};
JS['phone_sensor'] = function(block) {
  return ['BitBlockly.PhoneSensor(' + block.getFieldValue('TYPE') + ', ' + block.getFieldValue('INDEX') + ')', JS.ORDER_FUNCTION_CALL];
};
JS['uicmp_set_range'] = function(block) {
  return 'BitBlockly.SetUIRange(' + block.getFieldValue('TYPE') + ', ' + block.getFieldValue('ID') + ', ' + bitmakeValue(block, 'MIN', '0') +
      ', ' + bitmakeValue(block, 'MAX', '100') + ', ' + bitmakeValue(block, 'VALUE', '0') + ');\n';
};
JS['uicmp_get_value'] = function(block) {
  return ['BitBlockly.GetUIValue(' + block.getFieldValue('TYPE') + ', ' + block.getFieldValue('ID') + ')', JS.ORDER_FUNCTION_CALL];
};
JS['uicmp_set_level'] = function(block) {
  return 'BitBlockly.SetUILevel(' + block.getFieldValue('TYPE') + ', ' + block.getFieldValue('ID') + ', ' + bitmakeValue(block, 'LEVEL', '0') + ');\n';
};
JS['uicmp_clear_chart'] = function(block) {
  return 'BitBlockly.ClearChart(' + block.getFieldValue('ID') + ');\n';
};
JS['uibtn_command'] = function(block) {
  return 'BitBlockly.ButtonCommand(' + block.getFieldValue('ID') + ', ' + block.getFieldValue('COMMAND') + ');\n';
};
JS['joystick_mode'] = function(block) {
  return 'BitBlockly.SetJoystickMode(' + block.getFieldValue('ID') + ', ' + block.getFieldValue('MODE') + ');\n';
};
JS['ui_show_web'] = function(block) {
  return 'BitBlockly.ShowWeb(' + block.getFieldValue('TYPE') + ', ' + bitmakeValue(block, 'TEXT', "''") + ');\n';
};
JS['ui_pick_media'] = function(block) {
  return 'BitBlockly.PickMedia(' + block.getFieldValue('KIND') + ", 'v_" + block.getFieldValue('VAR') + "');\n";
};
JS['ui_alert'] = function(block) {
  return 'BitBlockly.Alert(' + bitmakeValue(block, 'TEXT', "''") + ');\n';
};
JS['ui_hide_alert'] = function(block) {
  return 'BitBlockly.HideAlert(false);\n';
};
JS['ui_show_panel'] = function(block) {
  return 'BitBlockly.' + block.getFieldValue('PANEL') + '(' + (block.getFieldValue('SHOW') == 'TRUE') + ');\n';
};
JS['ui_show_icon'] = function(block) {
  return 'BitBlockly.ShowIcon(' + block.getFieldValue('WHICH') + ', ' + (block.getFieldValue('SHOW') == 'TRUE') + ');\n';
};
JS['ui_share_device'] = function(block) {
  return 'BitBlockly.ShareDevice(' + (block.getFieldValue('ENABLE') == 'TRUE') + ');\n';
};
JS['device_color'] = function(block) {
  return 'BitBlockly.SetSensor(' + block.getFieldValue('TYPE') + ', 0x' + block.getFieldValue('COLOUR').substring(1) + ', b_deviceAddr, 0);\n';
};
JS['mqtt_publish'] = function(block) {
  return 'BitBlockly.MqttPublish(' + JSON.stringify(String(block.getFieldValue('TOPIC'))) + ', ' + bitmakeValue(block, 'VALUE', "''") + ');\n';
};
JS['mqtt_get'] = function(block) {
  return ['BitBlockly.MqttGet(' + JSON.stringify(String(block.getFieldValue('TOPIC'))) + ')', JS.ORDER_FUNCTION_CALL];
};
