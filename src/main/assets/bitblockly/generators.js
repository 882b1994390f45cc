// Code generators of the common blocks (events, control, logic, math, text, variables, sound,
// lists). The code runs in the program runtime, whose calls are BitBlockly.X(...).
var JS = Blockly.JavaScript;

JS['start'] = function(block) {
  return "BitBlockly.MarkBlock('start', '" + block.id + "');\n" + JS.statementToCode(block, 'DO');
};
JS['createui'] = function(block) {
  return "BitBlockly.MarkBlock('createui', '" + block.id + "');\n" + JS.statementToCode(block, 'DO');
};
JS['on_end'] = function(block) {
  return "BitBlockly.OnEvent('end', '" + block.id + "', function() {\n" + JS.statementToCode(block, 'DO') + "});\n";
};
JS['controls_delay'] = function(block) {
  return 'BitBlockly.Delay(' + (JS.valueToCode(block, 'SECONDS', JS.ORDER_NONE) || '0') + ');\n';
};
JS['controls_if'] = function(block) {
  return 'if (' + (JS.valueToCode(block, 'IF0', JS.ORDER_NONE) || 'false') + ') {\n' + JS.statementToCode(block, 'DO0') + '}\n';
};
JS['logic_compare'] = function(block) {
  var op = {EQ: '==', LT: '<', GT: '>'}[block.getFieldValue('OP')];
  return [(JS.valueToCode(block, 'A', JS.ORDER_RELATIONAL) || '0') + ' ' + op + ' ' +
      (JS.valueToCode(block, 'B', JS.ORDER_RELATIONAL) || '0'), JS.ORDER_RELATIONAL];
};
JS['controls_repeat_ext'] = function(block) {
  var times = JS.valueToCode(block, 'TIMES', JS.ORDER_NONE) || '0';
  var i = 'i_' + block.id.replace(/\W/g, '_');
  return 'for (var ' + i + ' = 0; ' + i + ' < ' + times + '; ' + i + '++) {\n' + JS.statementToCode(block, 'DO') + '}\n';
};
JS['math_number'] = function(block) {
  return [String(Number(block.getFieldValue('NUM'))), JS.ORDER_ATOMIC];
};
JS['math_arithmetic'] = function(block) {
  var op = {ADD: ['+', JS.ORDER_ADDITION], MINUS: ['-', JS.ORDER_SUBTRACTION],
      MULTIPLY: ['*', JS.ORDER_MULTIPLICATION], DIVIDE: ['/', JS.ORDER_DIVISION]}[block.getFieldValue('OP')];
  return [(JS.valueToCode(block, 'A', op[1]) || '0') + ' ' + op[0] + ' ' + (JS.valueToCode(block, 'B', op[1]) || '0'), op[1]];
};
JS['text'] = function(block) {
  return [JSON.stringify(String(block.getFieldValue('TEXT'))), JS.ORDER_ATOMIC];
};
JS['text_print'] = function(block) {
  return 'BitBlockly.Print(' + (JS.valueToCode(block, 'TEXT', JS.ORDER_NONE) || "''") + ');\n';
};
JS['variables_get'] = function(block) {
  return ['v_' + block.getFieldValue('VAR'), JS.ORDER_ATOMIC];
};
JS['variables_set'] = function(block) {
  return 'var v_' + block.getFieldValue('VAR') + ' = ' + (JS.valueToCode(block, 'VALUE', JS.ORDER_ASSIGNMENT) || '0') + ';\n';
};
JS['audio_speak'] = function(block) {
  return 'BitBlockly.Speak(' + (JS.valueToCode(block, 'TEXT', JS.ORDER_NONE) || "''") + ');\n';
};
JS['lists_length'] = function(block) {
  return ['(' + (JS.valueToCode(block, 'VALUE', JS.ORDER_MEMBER) || '[]') + ').length', JS.ORDER_MEMBER];
};
