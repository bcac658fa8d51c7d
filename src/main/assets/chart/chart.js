// The drawing shared by the chart pages: plain SVG line and point charts from the data the app hands them.
function setTitle(t){document.getElementById('t').textContent=t;}
function J(s){try{return typeof s=='string'?JSON.parse(s):s;}catch(e){return null;}}
function N(s){var n=parseFloat(s);return isNaN(n)?null:n;}
function E(s){return String(s==null?'':s).replace(/&/g,'&amp;').replace(/</g,'&lt;').replace(/"/g,'&quot;');}
function pad(n){return(n<10?'0':'')+n;}
function fmt(ms,span){var d=new Date(ms);return span>2*864e5?pad(d.getMonth()+1)+'-'+pad(d.getDate()):pad(d.getHours())+':'+pad(d.getMinutes());}
function xy(md,col){var a=(md&&md.data)||[],p=[];for(var i=0;i<a.length;i++)if(a[i]&&a[i].y!=null)p.push({x:+a[i].x,y:+a[i].y,y2:a[i].y2,c:a[i].color||col});return p;}
function cat(cd){var a=(cd&&cd.data)||[],p=[];for(var i=0;i<a.length;i++)if(a[i]!=null)p.push({x:i,y:+a[i]});return p;}
function draw(o){
 var W=Math.max(300,window.innerWidth||320),H=o.h||220,L=36,R=10,TP=10,B=24,s=[],i,j,p,sr=o.series,ys=[],xs=[];
 var bands=o.bands||[],lines=o.lines||[],n=0;
 for(i=0;i<sr.length;i++)for(j=0;j<sr[i].pts.length;j++){p=sr[i].pts[j];ys.push(p.y);if(p.y2!=null)ys.push(+p.y2);xs.push(p.x);n++;}
 for(i=0;i<bands.length;i++){if(bands[i].lo!=null)ys.push(bands[i].lo);if(bands[i].hi!=null)ys.push(bands[i].hi);}
 for(i=0;i<lines.length;i++)if(lines[i].y!=null)ys.push(lines[i].y);
 var lo=ys.length?Math.min.apply(null,ys):0,hi=ys.length?Math.max.apply(null,ys):10,d=(hi-lo)*0.1||1;
 lo=Math.max(0,lo-d);hi=hi+d;if(o.y0!=null)lo=Math.max(lo,o.y0);if(o.y1!=null&&o.y1>lo)hi=Math.min(hi,o.y1);
 var lb=o.labels,x0=o.x0,x1=o.x1;
 if(lb){x0=-0.5;x1=Math.max(lb.length,1)-0.5;}else{if(x0==null)x0=xs.length?Math.min.apply(null,xs):0;if(x1==null)x1=xs.length?Math.max.apply(null,xs):1;}
 if(x1<=x0)x1=x0+1;
 function X(v){return(L+(v-x0)/(x1-x0)*(W-L-R)).toFixed(1);}
 function Y(v){return(TP+(hi-v)/(hi-lo)*(H-TP-B)).toFixed(1);}
 for(i=0;i<bands.length;i++)if(bands[i].lo!=null&&bands[i].hi!=null)s.push('<rect x="'+L+'" y="'+Y(bands[i].hi)+'" width="'+(W-L-R)+'" height="'+(Y(bands[i].lo)-Y(bands[i].hi))+'" fill="'+(bands[i].color||'#C8E6C9')+'" opacity="0.6"/>');
 for(i=0;i<=4;i++){var v=lo+(hi-lo)*i/4;s.push('<line x1="'+L+'" x2="'+(W-R)+'" y1="'+Y(v)+'" y2="'+Y(v)+'" stroke="#EEEEEE"/><text x="'+(L-4)+'" y="'+(+Y(v)+4)+'" text-anchor="end" fill="#757575">'+(Math.round(v*10)/10)+'</text>');}
 for(i=0;i<lines.length;i++)if(lines[i].y!=null)s.push('<line x1="'+L+'" x2="'+(W-R)+'" y1="'+Y(lines[i].y)+'" y2="'+Y(lines[i].y)+'" stroke="'+(lines[i].color||'#F57C00')+'" stroke-dasharray="4,3"/>');
 if(lb){var st=Math.ceil(lb.length/6)||1;for(i=0;i<lb.length;i+=st)s.push('<text x="'+X(i)+'" y="'+(H-6)+'" text-anchor="middle" fill="#757575">'+E(lb[i])+'</text>');}
 else for(i=0;i<=4;i++){var t=x0+(x1-x0)*i/4;s.push('<text x="'+X(t)+'" y="'+(H-6)+'" text-anchor="'+(i==0?'start':i==4?'end':'middle')+'" fill="#757575">'+fmt(t,x1-x0)+'</text>');}
 var g=[];
 for(i=0;i<sr.length;i++){var se=sr[i],pts=[];
  for(j=0;j<se.pts.length;j++)if(se.pts[j].x>=x0&&se.pts[j].x<=x1)pts.push(se.pts[j]);
  pts.sort(function(a,b){return a.x-b.x;});
  if(se.line!==false&&pts.length>1){var q=[];for(j=0;j<pts.length;j++)q.push(X(pts[j].x)+','+Y(pts[j].y));s.push('<polyline points="'+q.join(' ')+'" fill="none" stroke="'+se.color+'" stroke-width="2"/>');}
  for(j=0;j<pts.length;j++){p=pts[j];
   if(p.y2!=null)s.push('<line x1="'+X(p.x)+'" x2="'+X(p.x)+'" y1="'+Y(p.y)+'" y2="'+Y(+p.y2)+'" stroke="'+(p.c||se.color)+'" stroke-width="3"/>');
   s.push('<circle cx="'+X(p.x)+'" cy="'+Y(p.y)+'" r="'+(se.r||3)+'" fill="'+(p.c||se.color)+'"/>');
   if(p.t)s.push('<text x="'+X(p.x)+'" y="'+(Y(p.y)-6)+'" text-anchor="middle" fill="'+se.color+'">'+E(p.t)+'</text>');}
  if(se.name)g.push('<span style="color:'+se.color+'">&#9679; '+E(se.name)+'</span>');}
 if(!n)s.push('<text x="'+(W/2)+'" y="'+(H/2)+'" text-anchor="middle" fill="#9E9E9E">暂无数据</text>');
 document.getElementById('c').innerHTML='<svg xmlns="http://www.w3.org/2000/svg" width="'+W+'" height="'+H+'">'+s.join('')+'</svg>';
 document.getElementById('g').innerHTML=g.join('');
}
