// Controls that LessonActivity puts in place of each <passage>. A passage's recording is
// <topic id>-<passage number>.mp3, which the app fetches from the audio server once.
var playing = null;
function showHide(button,id){var d=document.getElementById(id);var show=d.style.display=='none';d.style.display=show?'block':'none';button.value=show?'Hide':'Show'}
function playpausePassage(button,id){
  if(player.isPlaying()){player.stop();playerStopped();return}
  playing=button;button.value='Stop';player.play('download://'+id+'.mp3');
}
function playerStopped(){if(playing){playing.value='Play';playing=null}}
