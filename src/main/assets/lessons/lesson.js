// Controls that LessonActivity puts in place of each <passage>.
function showHide(button,id){var d=document.getElementById(id);var show=d.style.display=='none';d.style.display=show?'block':'none';button.value=show?'Hide':'Show'}
