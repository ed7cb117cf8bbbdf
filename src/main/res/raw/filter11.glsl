#extension GL_OES_EGL_image_external : require
precision mediump float;
// Ruby: red curve, vignette, curve
uniform samplerExternalOES u_Texture;
varying vec2 v_TexCoordinate;
uniform sampler2D inputImageTexture2;
uniform sampler2D inputImageTexture3;
uniform sampler2D inputImageTexture4;
uniform float uParamValue1;

vec3 curve(sampler2D map, vec3 c) {
    return vec3(texture2D(map, vec2(c.r, 0.5)).r, texture2D(map, vec2(c.g, 0.5)).g,
            texture2D(map, vec2(c.b, 0.5)).b);
}

void main() {
    vec4 color = texture2D(u_Texture, v_TexCoordinate);
    vec3 c = color.rgb;
    c = curve(inputImageTexture2, c);
    c *= texture2D(inputImageTexture3, v_TexCoordinate).rgb;
    c = curve(inputImageTexture4, c);
    gl_FragColor = vec4(mix(color.rgb, c, uParamValue1), color.a);
}
