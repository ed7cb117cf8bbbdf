#extension GL_OES_EGL_image_external : require
precision mediump float;
// Sepia: brown tone
uniform samplerExternalOES u_Texture;
varying vec2 v_TexCoordinate;
uniform float uParamValue1;

void main() {
    vec4 color = texture2D(u_Texture, v_TexCoordinate);
    vec3 c = color.rgb;
    c = min(vec3(1.0), vec3(dot(c, vec3(0.299, 0.587, 0.114))) * vec3(1.07, 0.74, 0.43));
    gl_FragColor = vec4(mix(color.rgb, c, uParamValue1), color.a);
}
