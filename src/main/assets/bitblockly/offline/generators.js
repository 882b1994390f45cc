// Code generators of the offline blocks: a line program that the device itself runs. The main
// loop is a label and a goto back to it (the editor resolves labels into line numbers).
var JS = Blockly.JavaScript;

JS['start'] = function(block) {
  return JS.statementToCode(block, 'DO');
};
JS['controls_main_loop'] = function(block) {
  return 'label_main:\n' + JS.statementToCode(block, 'DO') + 'goto label_main\n';
};
JS['offline_delay'] = function(block) {
  return 'dl ' + Number(block.getFieldValue('TIME')) + '\n';
};
JS['offline_let'] = function(block) {
  return 'let ' + block.getFieldValue('VAR') + '=' + Number(block.getFieldValue('VALUE')) + '\n';
};
