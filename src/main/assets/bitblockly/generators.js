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
JS['program_run'] = function(block) {
  return 'BitBlockly.RunProgram(' + JSON.stringify(String(block.getFieldValue('NAME'))) + ');\n';
};
JS['program_stop'] = function(block) {
  return 'BitBlockly.StopProgram();\n';
};
// Sound files of the project (played once through the sound pool, or looped), beeps and tones.
JS['audio_play'] = function(block) {
  var name = JSON.stringify(String(block.getFieldValue('NAME'))), volume = block.getFieldValue('VOLUME');
  return block.getFieldValue('MODE') == 'loop' ? 'BitBlockly.LoopSound(' + name + ', ' + volume + ');\n'
      : 'BitBlockly.PlaySound(' + name + ', ' + volume + ', 0);\n';
};
JS['audio_stop'] = function(block) {
  return 'BitBlockly.' + block.getFieldValue('WHAT') + ';\n';
};
JS['audio_beep'] = function(block) {
  return "BitBlockly.Beep('" + block.getFieldValue('NAME') + "', " + block.getFieldValue('VOLUME') + ');\n';
};
JS['audio_tone'] = function(block) {
  return "BitBlockly.Tone('tone', " + (JS.valueToCode(block, 'FREQ', JS.ORDER_NONE) || '440') + ', ' +
      (JS.valueToCode(block, 'DURATION', JS.ORDER_NONE) || '500') + ', ' + block.getFieldValue('VOLUME') + ');\n';
};
JS['audio_set_voice'] = function(block) {
  return "BitBlockly.SetVoice('" + block.getFieldValue('VOICE') + "', " + block.getFieldValue('SPEED') + ', ' + block.getFieldValue('PITCH') + ');\n';
};
JS['audio_is_speaking'] = function(block) {
  return ['BitBlockly.IsSpeaking()', JS.ORDER_FUNCTION_CALL];
};
// A voice command: the program hears it as event 'asr:' + the index the command is given.
JS['asr_event'] = function(block) {
  return "BitBlockly.OnEvent('asr:' + BitBlockly.AsrCommand(" + JSON.stringify(String(block.getFieldValue('TEXT'))) + "), '" +
      block.id + "', function(param) {\n" + JS.statementToCode(block, 'DO') + '});\n';
};
JS['ai_chat'] = function(block) {
  return ['BitBlockly.AiChat(' + (JS.valueToCode(block, 'QUESTION', JS.ORDER_NONE) || "''") + ')', JS.ORDER_FUNCTION_CALL];
};
