// A shader pass: GLSL ES 1.0 fragment shader sampling uTexture at vTexCoord. Darkens every other line.
precision mediump float;
uniform sampler2D uTexture;
varying vec2 vTexCoord;

void main() {
	vec4 colour = texture2D(uTexture, vTexCoord);
	gl_FragColor = mod(gl_FragCoord.y, 2.0) < 1.0 ? colour * 0.7 : colour;
}
