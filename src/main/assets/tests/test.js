// Controls that LaunchTestActivity puts in place of each <mc/> of an HTML test. The recordings of
// question q of test t (the nav's test_number) are tests/audio/<t>-<q>-q.mp3 for the question and
// -a.mp3 for the answer, in the assets or stored with the test; the learner's answer is recorded
// to the stored file recordings/<t>-<q>.3gp.
var playing = null, recordButton = null;
function playpause(button, file, recorded){
  var same = playing == button;
  if(recordButton) startstopRecording(recordButton);
  player.stop(); playerStopped();
  if(same) return;
  playing = button; button.value = 'Stop';
  if(recorded) player.playRecording(file); else player.play(file);
}
function playpauseQ(button, t, q){playpause(button, 'tests/audio/' + t + '-' + q + '-q.mp3')}
function playpauseA(button, t, q){playpause(button, 'tests/audio/' + t + '-' + q + '-a.mp3')}
function recordingOf(button){
  var m = button.parentNode.parentNode.getElementsByTagName('input')[0].getAttribute('onclick').match(/(\d+), *(\d+)/);
  return 'recordings/' + m[1] + '-' + m[2] + '.3gp';
}
function startstopRecording(button){
  var same = recordButton == button;
  if(recordButton){player.stopRecording(); recordButton.value = 'Start'; recordButton = null}
  if(same) return;
  player.stop(); playerStopped();
  player.startRecording(recordingOf(button));
  if(player.isRecording()){recordButton = button; button.value = 'Stop'}
}
function playpauseRecording(button){playpause(button, recordingOf(button), true)}
function playerStopped(){if(playing){playing.value = 'Play'; playing = null}}
