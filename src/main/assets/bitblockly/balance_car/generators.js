// Code generators of the balance car blocks: its direction (param 7: 0 stop, 1 forward, 2 back,
// 3 left, 4 right) and straight speed (param 8), sent to the car (b_deviceAddr).
var JS = Blockly.JavaScript;

JS['balance_car_move'] = function(block) {
  return 'BitBlockly.SendSensor(7, ' + block.getFieldValue('DIR') + ', b_deviceAddr, 0);\n';
};
JS['balance_car_speed'] = function(block) {
  return 'BitBlockly.SendSensor(8, ' + (JS.valueToCode(block, 'SPEED', JS.ORDER_NONE) || '0') + ', b_deviceAddr, 0);\n';
};
