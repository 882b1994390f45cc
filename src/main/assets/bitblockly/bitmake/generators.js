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
