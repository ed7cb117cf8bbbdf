#extension GL_OES_EGL_image_external : require
precision mediump float;
// Light Leak: warm glow from a corner
uniform samplerExternalOES u_Texture;
varying vec2 v_TexCoordinate;
uniform sampler2D inputImageTexture2;
uniform float uParamValue1;

vec3 screen(vec3 a, vec3 b) {
    return 1.0 - (1.0 - a) * (1.0 - b);
}

void main() {
    vec4 color = texture2D(u_Texture, v_TexCoordinate);
    vec3 c = color.rgb;
    c = screen(c, texture2D(inputImageTexture2, v_TexCoordinate).rgb);
    gl_FragColor = vec4(mix(color.rgb, c, uParamValue1), color.a);
}
