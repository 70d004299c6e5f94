/*
 * Draws textured, animated rectangles with OpenGL ES 2.0 and manages the GL objects behind them:
 * shader programs, textures and a reference-counted texture cache. A subclass builds a ProgramInfo
 * with addProgram and gets textures through the TextureCache. Each frame it calls Rectangle.draw
 * with a time fraction and view and projection matrices. Draw copies the program's handles into
 * the renderer's shared protected fields through setProgram, and runs the rectangle's
 * TextureAnimation and MatrixAnimations to fill an AnimationInfo. It then uploads the shader
 * parameters, MVP matrix, texture units and vertex buffers before the draw call. Interpolator maps
 * a clamped progress value to the easing curves the animations use, and ScreenParams records the
 * surface size and orientation from onSurfaceChanged.
 */
package com.cysarex.wallpaper.gleswallpaper;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.opengl.Matrix;
import android.util.Log;

import com.cysarex.photoWall.PhotoUtils;
import com.cysarex.photoWall.PhotoWall;
import com.cysarex.wallpaper.base.BaseRenderer;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;
import java.util.ArrayList;

import javax.microedition.khronos.opengles.GL10;

/**
 * Helper class. Provides GLES 2.0 related functionality.
 * 提供了 GLES 2.0 渲染相关的功能
 */

public abstract class GLES20Renderer extends BaseRenderer {

    /**
     * Contains all texture drawing parameter. Provides ways to animate chosen texture parameter.
     * 包含所有的纹理绘制参数。提供方法 用以改变参数动画
     */
    public static class TextureAnimation extends Animation {
        /**
         * Ordered texture list. animate uses the first entry as the "from" texture and the last
         * entry as the "to" texture, so with a single entry both are the same texture.
         */
        private TextureInfo[] textureInfos;

        /**
         * Rejects null and zero-length arrays so animate can index [0] and [length-1] without
         * further checks. The array is stored by reference, so later changes the caller makes to
         * its elements show up on the next frame.
         */
        public void setTextureInfos(TextureInfo[] _textureInfos){
            if(_textureInfos == null){
                throw new NullPointerException("_textureInfos SHOULD NOT be null!");
            }
            if(_textureInfos.length < 1){
                throw new PhotoUtils.IncorrectUsageException("_textureInfos SHOULD NOT be empty!");
            }
            textureInfos = _textureInfos;
        }

        public TextureAnimation(float _start, float _duration, TextureInfo[] _textureInfos, Interpolator _alphaInterpolator){
            super(_start, _duration, _alphaInterpolator);
            setTextureInfos(_textureInfos);
        }

        /**
         * Fills the texture fields of _animInfo for one frame. ti is the time fraction rescaled
         * into this animation's window: with start 0.2 and duration 0.5, a time fraction of 0.45
         * gives (0.45-0.2)/0.5 = 0.5. Anything before 0.2 or after 0.7 clamps to 0 or 1, and a
         * non-positive duration jumps straight to 1. ti is stored unchanged as the blend value,
         * while alpha is ti passed through the interpolator.
         */
        public void animate(AnimationInfo _animInfo, float _timeFraction){
            if(textureInfos == null || textureInfos.length < 1){
                throw new PhotoUtils.IncorrectUsageException("No textures found!");
            }
            int numTextures = textureInfos.length;
            _animInfo.firstTextureInfo = textureInfos[0];
            _animInfo.secondTextureInfo = textureInfos[(numTextures>0)?(numTextures-1):0];
            float ti = (duration > 0f)?PhotoUtils.clamp((_timeFraction - start )/duration, 0f, 1f):1f;
            _animInfo.textureInterpolationValue = ti;
            _animInfo.alphaValue = interpolator.interpolate(ti);
        }
    }

    /**
     * Contains all 4x4 drawing matrix defined here and supports customizable animation
     * with composite Matrix operations.
     */
    public static abstract class MatrixAnimation extends Animation {
        /**
         * Unit rotation axes whose components SpinAnimation passes to Matrix.rotateM.
         */
        public enum Axis {
            X(1,0,0),
            Y(0,1,0),
            Z(0,0,1);

            final float x, y, z;

            Axis(float _x, float _y, float _z){
                x = _x;
                y = _y;
                z = _z;
            }
        };

        public MatrixAnimation(float _start, float _duration, Interpolator _interpolator){
            super(_start, _duration, _interpolator);
        }


        /**
         * Computes the same clamped progress as TextureAnimation and hands it to the subclass,
         * which multiplies its transform onto _animInfo.matrix in place. A missing or wrongly
         * sized matrix is replaced by a fresh identity, so animation always receives a 16-element
         * array. Rectangle.draw passes its model matrix here, so in that path the edit becomes
         * part of the model transform.
         */
        public void animate(AnimationInfo _animInfo, float _timeFraction){
            boolean zeroMatrix = (_animInfo.matrix == null || _animInfo.matrix.length != 16);
            if(zeroMatrix){
                _animInfo.matrix = new float[16];
                Matrix.setIdentityM(_animInfo.matrix, 0);
            }
            float ti;
            if(duration > 0f) {
                ti = PhotoUtils.clamp((_timeFraction - start) / duration, 0f, 1f);
            }
            else{
                ti = 1f;
            }
            animation(_animInfo.matrix, ti);
        }

        /**
         * Implementations must modify _inOutMatrix in place (Matrix.translateM/rotateM with offset
         * 0) rather than replace it, because the caller keeps using the same array. _x arrives
         * already clamped to [0, 1].
         */
        public abstract void animation(float[] _inOutMatrix, float _x);
    }

    public static class SlideAnimation extends MatrixAnimation{
        final private float[] fromVec = new float[2];
        final private float[] toVec = new float[2];
        /**
         * Supplies the size that scales the slide vectors, so fromVec and toVec are fractions of
         * the rectangle's width and height, not pixels. It must be non-null when animation runs.
         */
        private Rectangle rect;

        public SlideAnimation(Rectangle _rect,
                               float _start, float _duration,
                               float _fromVecX, float _fromVecY,
                               float _toVecX, float _toVecY,
                               Interpolator _interpolator){
            super(_start, _duration, _interpolator);
            setParams(_rect, _fromVecX, _fromVecY, _toVecX, _toVecY);
        }

        public void setParams(Rectangle _rect,
                               float _fromVecX, float _fromVecY,
                               float _toVecX, float _toVecY){
            rect = _rect;
            fromVec[0] = _fromVecX;
            fromVec[1] = _fromVecY;
            toVec[0] = _toVecX;
            toVec[1] = _toVecY;
        }

        @Override
        public void animation(float[] _matrix, float _x){
            float slideX = interpolator.interpolate(_x);
            float deltaSlideX = fromVec[0] + (toVec[0] - fromVec[0]) * slideX;
            float slideY = interpolator.interpolate(_x);
            float deltaSlideY = fromVec[1] + (toVec[1] - fromVec[1]) * slideY;
            Matrix.translateM(_matrix, 0, rect.getWidth()*deltaSlideX, rect.getHeight()*deltaSlideY, 0f);
        }

    }

    public static class SpinAnimation extends MatrixAnimation{
        private float fromAngle;
        private float toAngle;
        /**
         * Must be non-null: animation reads its components without a check.
         */
        private Axis axis;


        public void setParams(Axis _axis, float _fromAngle, float _toAngle){
            axis = _axis;
            fromAngle = _fromAngle;
            toAngle = _toAngle;
        }

        public SpinAnimation(float _start, float _duration,
                             Axis _axis,
                             float _fromAngle, float _toAngle,
                             Interpolator _interpolator){
            super(_start, _duration, _interpolator);
            setParams(_axis, _fromAngle, _toAngle);
        }

        @Override
        public void animation(float[] _matrix, float _x){
            float angle = interpolator.interpolate(_x);
            angle = fromAngle + (toAngle - fromAngle) * angle;
            Matrix.rotateM(_matrix, 0, angle, axis.x, axis.y, axis.z);
        }
    }

    public static class CubeAnimation extends MatrixAnimation{
        private float fromAngle;
        private float toAngle;
        private Rectangle rect;

        public CubeAnimation(Rectangle _rect, float _start, float _duration, float _fromAngle, float _toAngle,  Interpolator _interpolator){
            super(_start, _duration, _interpolator);
            setParams(_rect, _fromAngle, _toAngle);
        }

        private void setParams(Rectangle _rect, float _fromAngle, float _toAngle){
            rect = _rect;
            fromAngle = _fromAngle;
            toAngle = _toAngle;
        }

        @Override
        public void animation(float[] _matrix, float _x){
            float angle = interpolator.interpolate(_x);
            float oldAngle = fromAngle;
            angle = oldAngle + (toAngle - oldAngle) * angle;
            float translateZ = -(rect.getWidth() / 2f);
            Matrix.translateM(_matrix, 0, 0, 0, translateZ);
            Matrix.rotateM(_matrix, 0, angle, 0, 1, 0);
            Matrix.translateM(_matrix, 0, 0, 0, -translateZ);
        }
    }

    /**
     * Per-frame output shared by one Rectangle's animations. TextureAnimation writes the texture
     * and blend fields, and MatrixAnimations edit matrix in place. Rectangle.draw then sends
     * textureInterpolationValue and alphaValue as the first two shader parameters.
     */
    public static class AnimationInfo{
        public float[] matrix;
        public TextureInfo firstTextureInfo;
        public TextureInfo secondTextureInfo;
        public float textureInterpolationValue;
        /**
         * Starts fully opaque. draw also resets it to 1 before the texture animation runs each
         * frame.
         */
        public float alphaValue = 1f;

        public AnimationInfo(){
        }
    }

    /**
     * Different kinds of CPU interpolator functions.
     */
    public static enum Interpolator{
        /**
         * S-shaped curve made of two quarter circles joined by a straight segment. It maps 0 to 0,
         * 0.5 to 0.5 and 1 to 1, easing in and out at both ends.
         */
        CIRCULAR_SIGMOID, // 圆弧缓动
        CIRCULAR_SIGMOID_REVERSE, // 反向利用圆弧缓动
        /**
         * Starts and ends at 1 and sinks to about 0.718 in the middle, staying flat between 0.45
         * and 0.55.
         */
        CIRCULAR_SIGMOID_DIP,
        /**
         * Ignores its input and always returns 1.
         */
        CONSTANT_FULL, // 初始完全可见不透明状态
        LINEAR,
        LINEAR_REVERSE,
        /**
         * Computes (e^x - 1)/(e - 1): it runs from 0 to 1 with a slow start, and 0.5 maps to about
         * 0.378.
         */
        EXPONENTIAL,
        SIN_CONCAVE,
        SIN_CONCAVE_REVERSE,
        SIN_CONVEX,
        SIN_CONVEX_REVERSE;

        /**
         * Values of the two arcs at the joints 0.35 and 0.65 (about 0.143 and 0.857) and the slope
         * of the line between them (about 2.38), so the middle segment meets both arcs exactly.
         * CIRCULAR_SIGMOID_F2 reads V1 and SLOPE, so it must not be called from these static
         * initializers.
         */
        private static final float CIRCULAR_SIGMOID_V1 = CIRCULAR_SIGMOID_F1(0.35f);
        private static final float CIRCULAR_SIGMOID_V2 = CIRCULAR_SIGMOID_F3(0.65f);
        private static final float CIRCULAR_SIGMOID_SLOPE = (CIRCULAR_SIGMOID_V2 - CIRCULAR_SIGMOID_V1) / (0.65f - 0.35f);

        /**
         * The DIP joints 1 - F1(0.45) and F3(0.55) both come out near 0.718, so this slope is zero
         * and the middle segment is flat.
         */
        private static final float CIRCULAR_SIGMOID_DIP_V1 = CIRCULAR_SIGMOID_DIP_F1(0.45f);
        private static final float CIRCULAR_SIGMOID_DIP_V2 = CIRCULAR_SIGMOID_DIP_F3(0.55f);
        private static final float CIRCULAR_SIGMOID_DIP_SLOPE = (CIRCULAR_SIGMOID_DIP_V2 - CIRCULAR_SIGMOID_DIP_V1) / (0.55f - 0.45f);

        /**
         * Lower-left quarter circle of radius 0.5 centred at (0, 0.5), computed as 0.5 - sqrt(0.25
         * - x^2). It gives 0 at x = 0 and about 0.143 at x = 0.35.
         */
        private static final float CIRCULAR_SIGMOID_F1(float _x){
            return 0.5f - (float)Math.sqrt((0.5f + _x)*(0.5f - _x));
        }

        /**
         * Upper-right quarter circle of radius 0.5 centred at (1, 0.5), computed as 0.5 +
         * sqrt(0.25 - (x-1)^2). It gives about 0.857 at x = 0.65 and 1 at x = 1.
         */
        private static final float CIRCULAR_SIGMOID_F3(float _x){
            return  (float)Math.sqrt((_x - 0.5f)*(1.5f - _x)) + 0.5f;
        }

        /**
         * Line through (0.35, V1) with the joint slope; at x = 0.5 it gives 0.5.
         */
        private static final float CIRCULAR_SIGMOID_F2(float _x){
            return CIRCULAR_SIGMOID_V1 + CIRCULAR_SIGMOID_SLOPE*(_x - 0.35f);
        }

        /**
         * Picks the lower arc below 0.35, the upper arc above 0.65 and the line in between. The
         * pieces meet at the joints, so the curve has no jumps.
         */
        private static final float CIRCULAR_SIGMOID(float _x) {
            if(_x < 0.35f){
                return CIRCULAR_SIGMOID_F1(_x);
            }
            else if(_x > 0.65f){
                return CIRCULAR_SIGMOID_F3(_x);
            }
            else{
                return CIRCULAR_SIGMOID_F2(_x);
            }
        }

        /**
         * Mirror of the lower arc: 1 at x = 0, falling to about 0.718 at x = 0.45.
         */
        private static final float CIRCULAR_SIGMOID_DIP_F1(float _x){
            return 1f - CIRCULAR_SIGMOID_F1(_x);
        }

        private static final float CIRCULAR_SIGMOID_DIP_F3(float _x){
            return CIRCULAR_SIGMOID_F3(_x);
        }

        private static final float CIRCULAR_SIGMOID_DIP_F2(float _x){
            return CIRCULAR_SIGMOID_DIP_V1 + CIRCULAR_SIGMOID_DIP_SLOPE*(_x - 0.45f);
        }


        /**
         * Same three-piece pattern with joints at 0.45 and 0.55. For example, x = 0.2 gives 1 -
         * (0.5 - sqrt(0.21)), about 0.958.
         */
        private static final float CIRCULAR_SIGMOID_DIP(float _x) {
            if(_x < 0.45f){
                return CIRCULAR_SIGMOID_DIP_F1(_x);
            }
            else if(_x > 0.55f){
                return CIRCULAR_SIGMOID_DIP_F3(_x);
            }
            else{
                return CIRCULAR_SIGMOID_DIP_F2(_x);
            }
        }

        /**
         * Clamps first, so every curve sees x in [0, 1]; a value of 1.3 behaves like 1 and -0.2
         * like 0.
         */
        public final float interpolate(float _x){
            _x = PhotoUtils.clamp(_x, 0f, 1f);
            return func(_x);
        }

        /**
         * Each case rewrites _x and breaks, while LINEAR leaves it unchanged. The default branch
         * throws if a constant is added without a matching case here.
         */
        private float func(float _x){
            switch(this){
                case LINEAR: break;
                case LINEAR_REVERSE:{
                    _x = 1f - _x;
                }
                break;
                // sin(pi/2 * x) rises fast and then flattens; 0.5 maps to about 0.707.
                case SIN_CONVEX:{
                    _x = (float)Math.sin((Math.PI / 2d)*_x); // goes 0 to 1
                }
                break;
                case SIN_CONVEX_REVERSE:{
                    _x = (float)Math.sin((Math.PI / 2d)*(1d - _x)); // goes 1 to 0
                }
                break;
                // 1 - sin(pi/2 * (1 - x)) starts slowly and speeds up; 0.5 maps to about 0.293.
                case SIN_CONCAVE:{
                    _x = (float)(1d - Math.sin((Math.PI / 2d)*(1d - _x))); // goes 0 to 1
                }
                break;
                case SIN_CONCAVE_REVERSE:{
                    _x = (float)(1d - Math.sin((Math.PI / 2d)*(_x))); // goes 1 to 0
                }
                break;
                case EXPONENTIAL:{
                    _x = (float) ((Math.exp(_x) - 1d) / (Math.E - 1d));
                }
                break;
                case CONSTANT_FULL:{
                    _x = 1f;
                }
                break;
                case CIRCULAR_SIGMOID:{
                    _x = CIRCULAR_SIGMOID(_x);
                }
                break;
                case CIRCULAR_SIGMOID_REVERSE:{
                    _x = 1f - CIRCULAR_SIGMOID(_x);
                }
                break;
                case CIRCULAR_SIGMOID_DIP:{
                    _x = CIRCULAR_SIGMOID_DIP(_x);
                }
                break;
                default:{
                    throw new PhotoUtils.IncorrectUsageException("Invalid value for interpolator!");
                }
            }

            return _x;
        }
    };

    /**
     * Contains timing and interpolator for animation. Implements the
     * basic animation interface.
     */
    public static abstract class Animation{
        /**
         * Start and length of this animation's window, in the same units as the time fraction
         * passed to animate. Nothing checks the range; a duration of 0 or less makes progress jump
         * straight to 1.
         */
        public float start;
        public float duration;
        public Interpolator interpolator;

        public void setTiming(float _start, float _duration){
            start = _start;
            duration =_duration;
        }

        public void setInterpolator(Interpolator _interpolator){
            if(_interpolator == null){
                throw new NullPointerException("_interpolator SHOULD NOT be null!");
            }
            interpolator = _interpolator;
        }

        /**
         * setInterpolator throws on null, so every constructed animation has an interpolator.
         */
        public Animation(float _start, float _duration, Interpolator _interpolator){
            setTiming(_start, _duration);
            setInterpolator(_interpolator);
        }
    }

    /**
     * Contains the whole set of parameters required for the drawing of the rectangle.
     */
    public class Rectangle{
        /**
         * Changing width or height through setWidthHeight rebuilds the vertex buffer, while
         * position and angle are only read during draw.
         */
        private float width;
        private float height;
        private final float[] position = {0f, 0f, 0f};
        private float angle = 0f;
        private final ArrayList<MatrixAnimation> matrixAnimations = new ArrayList<MatrixAnimation>();
        private TextureAnimation textureAnimation = null;
        boolean isVisible = true;

        /**
         * Scratch matrices reused every frame so draw allocates nothing. The model matrix is
         * rebuilt from identity on each call, so animation edits never accumulate across frames.
         */
        private final float[] rectModelMatrix = new float[16];
        private final float[] rectViewMatrix = new float[16];
        private final float[] rectProjectionMatrix = new float[16];
        private final float[] rectMVMatrix = new float[16];
        private final float[] rectMVPMatrix = new float[16];
        /**
         * Direct, native-order copy of the MVP matrix handed to glUniformMatrix4fv.
         */
        private final FloatBuffer rectMVPMatrixBuffer = ByteBuffer.allocateDirect(rectMVPMatrix.length * Float.BYTES).order(ByteOrder.nativeOrder()).asFloatBuffer();

        /**
         * Four vertices of (x, y, z, w), filled by refreshVertices.
         */
        private final float[] rectVertexArray = new float[16];
        /**
         * GLES20 client-side vertex pointers read from direct, native-order buffers. Each buffer
         * here is refilled and rewound to position 0 before use.
         */
        private final FloatBuffer rectVertexCoordsBuffer = ByteBuffer.allocateDirect(rectVertexArray.length * Float.BYTES).order(ByteOrder.nativeOrder()).asFloatBuffer();
        /**
         * Two triangles over vertices 0 bottom-left, 1 bottom-right, 2 top-left and 3 top-right:
         * (1,3,2) and (1,2,0). Both wind counter-clockwise seen from +z, so they survive the
         * back-face culling that draw enables.
         */
        private final short[] rectIndexArray = {1, 3, 2, 1, 2, 0};
        private final ShortBuffer rectIndexBuffer = ByteBuffer.allocateDirect(rectIndexArray.length * 4).order(ByteOrder.nativeOrder()).asShortBuffer();

        /**
         * Texture unit and GL texture name for the first sampler. Both are -1 until refreshTexture
         * accepts a texture set, and draw skips binding while the id is still -1. They keep their
         * values across frames when later sets are rejected.
         */
        private int rectFirstTextureUnitId = -1;
        private int rectFirstTextureId = -1;
        private final float[] rectFirstTextureArray = new float[8];
        private final FloatBuffer rectFirstTextureCoordsBuffer = ByteBuffer.allocateDirect(rectFirstTextureArray.length * Float.BYTES).order(ByteOrder.nativeOrder()).asFloatBuffer();

        /**
         * refreshTexture gives the second sampler the alpha-map texture name on unit 1, while its
         * coordinates come from the "to" photo's TextureInfo.
         */
        private int rectSecondTextureUnitId = -1;
        private int rectSecondTextureId = -1;
        private final float[] rectSecondTextureArray = new float[8];
        private final FloatBuffer rectSecondTextureCoordsBuffer = ByteBuffer.allocateDirect(rectFirstTextureArray.length * Float.BYTES).order(ByteOrder.nativeOrder()).asFloatBuffer();

        /**
         * Reused each frame as the scratch output of this rectangle's animations.
         */
        private final AnimationInfo animInfo;

        /**
         * _position must have at least three entries; its values are copied, not the array. The
         * index buffer is filled once here because rectIndexArray never changes. _textureAnimation
         * may be null.
         */
        public Rectangle(float _width,
                         float _height,
                         float[] _position,
                         float _angle,
                         TextureAnimation _textureAnimation){
            animInfo =  new AnimationInfo();

            rectIndexBuffer.clear();
            rectIndexBuffer.position(0);
            rectIndexBuffer.put(rectIndexArray);
            rectIndexBuffer.position(0);

            setParams(_width, _height,  _position[0], _position[1], _position[2], _angle);
            setTextureAnimation(_textureAnimation);

        }

        public final void setVisibility(boolean _isVisible){
            isVisible = _isVisible;
        }

        private void setWidthHeight(float _width, float _height){
            this.width = _width;
            this.height = _height;
            refreshVertices();
        }

        public float getWidth(){
            return width;
        }

        public float getHeight(){
            return height;
        }

        /**
         * Draws one frame of the rectangle. It switches the shared handles to _program, runs the
         * texture animation, and sends uv4ShaderParams as (blend, alpha, 0, 0). It then rebuilds
         * the model matrix and combines it as projection * view * model. Finally it binds textures
         * and attributes and draws six indices. View or projection arrays whose length is not 16
         * fall back to identity instead of failing.
         */
        public final void draw(float _timeFraction,
                         final float[] _viewMatrix,
                         final float[] _projectionMatrix,
                         final ProgramInfo _program,
                         final TextureInfo _alphaMapTextureInfo){

            checkGLES20Error("Before current Rect.draw()");
            if((_program == null) ||  (_viewMatrix == null) || (_projectionMatrix == null)){
                throw new NullPointerException("Arguments SHOULD NOT be null!");
            }

            // Copies the program's handles into fields of the enclosing renderer, which every
            // rectangle shares; everything below reads these fields.
            setProgram(_program);

            if(programId != -1){
                GLES20.glUseProgram(programId);
                checkGLES20Error("glUseProgram");
            }

            // Only alpha is reset; textureInterpolationValue keeps its last value when no texture
            // animation is set.
            animInfo.alphaValue = 1f;

            if(textureAnimation != null) {
                textureAnimation.animate(animInfo, _timeFraction);
            }

            // Updates texture ids and coordinate buffers only when the set passes refreshTexture's
            // checks; otherwise the previous frame's bindings stay.
            refreshTexture(animInfo.firstTextureInfo, animInfo.secondTextureInfo, _alphaMapTextureInfo);
            setProgramParams(animInfo.textureInterpolationValue, animInfo.alphaValue, 0f, 0f);

            // Model matrix is identity, then a translation to position, then a rotation of angle
            // degrees about z. Because Matrix calls post-multiply, the rotation and every
            // animation act in the rectangle's local frame around its centre.
            Matrix.setIdentityM(rectModelMatrix, 0);
            if(position != null && position.length == 3){
                Matrix.translateM(rectModelMatrix, 0, position[0], position[1], position[2]);
            }
            if(angle != 0f) {
                Matrix.rotateM(rectModelMatrix, 0, angle, 0f, 0f, 1f);
            }

            // Points animInfo at the model matrix so each MatrixAnimation edits it in place. The
            // length-16 check in MatrixAnimation.animate then passes, and no new array is created.
            animInfo.matrix = rectModelMatrix;
            for(int i = 0; i < matrixAnimations.size(); i++){
                matrixAnimations.get(i).animate(animInfo, _timeFraction);
            }

            if(_viewMatrix.length == 16){
                System.arraycopy(_viewMatrix, 0, rectViewMatrix, 0, 16);
            }
            else{
                Matrix.setIdentityM(rectViewMatrix, 0);
            }

            if(_projectionMatrix.length == 16){
                System.arraycopy(_projectionMatrix, 0, rectProjectionMatrix, 0, 16);
            }
            else{
                Matrix.setIdentityM(rectProjectionMatrix, 0);
            }

            // MVP = projection * view * model, the order column vectors need when the matrix is
            // uploaded untransposed.
            Matrix.multiplyMM(rectMVMatrix, 0, rectViewMatrix, 0, rectModelMatrix, 0);
            Matrix.multiplyMM(rectMVPMatrix, 0, rectProjectionMatrix, 0, rectMVMatrix, 0);

            rectMVPMatrixBuffer.clear();
            rectMVPMatrixBuffer.position(0);
            rectMVPMatrixBuffer.put(rectMVPMatrix);
            rectMVPMatrixBuffer.position(0);


            // A sampler uniform takes the unit index (0 or 1), not the texture name.
            // glActiveTexture must come before glBindTexture so the texture lands on that unit.
            // Only units 0 and 1 are accepted.
            if(firstTextureHandle != -1 && rectFirstTextureId != -1) {
                checkGLES20Error("glUniform1i");
                if(rectFirstTextureUnitId == 0){
                    GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
                    checkGLES20Error("glActiveTexture");
                    GLES20.glUniform1i(firstTextureHandle, 0);
                    checkGLES20Error("glUniform1i");
                }
                else if(rectFirstTextureUnitId == 1){
                    GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
                    checkGLES20Error("glActiveTexture");
                    GLES20.glUniform1i(firstTextureHandle, 1);
                    checkGLES20Error("glUniform1i");

                }
                else{
                    throw new PhotoUtils.IncorrectUsageException("Invalid value for first texture unit!");
                }
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, rectFirstTextureId);
                checkGLES20Error("glBindTexture");
            }

            // refreshTexture puts the second texture on unit 1, so binding it does not replace the
            // first texture on unit 0.
            if(secondTextureHandle != -1 && rectSecondTextureId != -1) {
                if(rectSecondTextureUnitId == 0){
                    GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
                    checkGLES20Error("glActiveTexture");
                    GLES20.glUniform1i(secondTextureHandle, 0);
                    checkGLES20Error("glUniform1i");
                }
                else if(rectSecondTextureUnitId == 1){
                    GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
                    checkGLES20Error("glActiveTexture");
                    GLES20.glUniform1i(secondTextureHandle, 1);
                    checkGLES20Error("glUniform1i");
                }
                else{
                    throw new PhotoUtils.IncorrectUsageException("Invalid value for second texture unit!");
                }
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, rectSecondTextureId);
                checkGLES20Error("glBindTexture");
            }

            if(matrixHandle != -1) {
                GLES20.glUniformMatrix4fv(matrixHandle, 1, false, rectMVPMatrixBuffer);
                checkGLES20Error("glUniformMatrix4fv");
            }

            // Attributes read tightly packed (stride 0) client buffers: four floats per vertex for
            // position and two per vertex for each texture-coordinate set.
            if(vertexCoordsHandle != -1) {
                GLES20.glEnableVertexAttribArray(vertexCoordsHandle);
                GLES20.glVertexAttribPointer(vertexCoordsHandle, 4, GLES20.GL_FLOAT, false,
                        0, rectVertexCoordsBuffer);
                checkGLES20Error("glVertexAttribPointer");
            }

            if(firstTextureCoordsHandle != -1) {
                GLES20.glEnableVertexAttribArray(firstTextureCoordsHandle);
                GLES20.glVertexAttribPointer(firstTextureCoordsHandle, 2, GLES20.GL_FLOAT, false,
                        0, rectFirstTextureCoordsBuffer);
                checkGLES20Error("glVertexAttribPointer");
            }

            if(secondTextureCoordsHandle != -1) {
                GLES20.glEnableVertexAttribArray(secondTextureCoordsHandle);
                GLES20.glVertexAttribPointer(secondTextureCoordsHandle, 2, GLES20.GL_FLOAT, false,
                        0, rectSecondTextureCoordsBuffer);
                checkGLES20Error("glVertexAttribPointer");
            }

            // Back-face culling is switched on globally and stays on after this call.
            GLES20.glEnable(GLES20.GL_CULL_FACE);
            GLES20.glDrawElements(GLES20.GL_TRIANGLES, rectIndexArray.length, GLES20.GL_UNSIGNED_SHORT, rectIndexBuffer);
            checkGLES20Error("glDrawElements");

        }
        /**
         * Animations run in the order added. Since each post-multiplies the model matrix, the last
         * one added acts first on the vertices.
         */
        public final void addMatrixAnimation(MatrixAnimation _matrixAnimation){
            matrixAnimations.add(_matrixAnimation);
        }

        public final void setTextureAnimation(TextureAnimation _textureAnimation){
            textureAnimation = _textureAnimation;
        }

        public final void setAngle(float _angle) {
            angle = _angle;
        }

        public final void setPosition(float _positionX, float _positionY, float _positionZ) {
            position[0] = _positionX;
            position[1] = _positionY;
            position[2] = _positionZ;
        }

        /**
         * Width and height go through setWidthHeight so the vertex buffer is rebuilt; position and
         * angle are only stored.
         */
        final void setParams(float _width,
                                  float _height,
                                  float _positionX,
                                  float _positionY,
                                  float _positionZ,
                                  float _angle) {

            setWidthHeight(_width, _height);
            setPosition(_positionX, _positionY, _positionZ);
            setAngle(_angle);
        }



        /**
         * Converts a layout given as fractions of the screen (top-left origin, y down) into a
         * centre position in pixels relative to the screen centre, with y up. For example, on a
         * 1080x1920 screen with left 0.1, top 0.2, width 0.5 and height 0.25, the rectangle is
         * 540x480 pixels. Its centre is at (378, 624) from the top-left, giving position (-162,
         * 336). _zMultiplier scales only the size, not the position.
         */
        public final void setParamsPercentages(float _leftPercent,
                                               float _topPercent,
                                               float _widthPercent,
                                               float _heightPercent,
                                               float _z,
                                               float _zMultiplier,
                                               float _angle,
                                               ScreenParams _screenParams) {
            float screenWidth = _screenParams.screenResolution.width; //屏幕宽度像素
            float screenHeight = _screenParams.screenResolution.height; // 屏幕高度像素

            float widthPixels = _widthPercent * screenWidth; //计算 bitmap 宽度像素
            float heightPixels = _heightPercent * screenHeight;//计算高度像素

            float leftPixels = _leftPercent * screenWidth; // left 距离像素
            float topPixels = _topPercent * screenHeight; // top 距离像素

            // (_leftPercent , _topPercent) is left_top, but the rectangle is drawn around its center,
            // so the center position is:
            float centerPositionInPixelsLeft = leftPixels + 0.5f * widthPixels;
            float centerPositionInPixelsTop = topPixels + 0.5f * heightPixels;

            // Pixel offset from the screen center, x to the right
            float centerPositionX = centerPositionInPixelsLeft - (0.5f * screenWidth);
            // Pixel offset from the screen center, y upwards
            float centerPositionY = -centerPositionInPixelsTop + (0.5f * screenHeight);

            setParams(widthPixels * _zMultiplier, heightPixels * _zMultiplier, centerPositionX, centerPositionY, _z, _angle);
        }

        /**
         * Builds the quad centred on the local origin in the z = 0 plane with w = 1, in the vertex
         * order the index array expects: bottom-left, bottom-right, top-left, top-right. For a
         * 200x100 rectangle the corners sit at (±100, ±50).
         */
        private void refreshVertices() {
            float wby2 = 0.5f * width;
            float hby2 = 0.5f * height;
            // Preparing vertex coordinates.
            // NOTE: GLES uses CCW winding order by default.
            rectVertexArray[0] = -wby2;
            rectVertexArray[1] = -hby2;
            rectVertexArray[2] = 0f;
            rectVertexArray[3] = 1f;

            rectVertexArray[4] = wby2;
            rectVertexArray[5] = -hby2;
            rectVertexArray[6] = 0f;
            rectVertexArray[7] = 1f;

            rectVertexArray[8] = -wby2;
            rectVertexArray[9] = hby2;
            rectVertexArray[10] = 0f;
            rectVertexArray[11] = 1f;

            rectVertexArray[12] = wby2;
            rectVertexArray[13] = hby2;
            rectVertexArray[14] = 0f;
            rectVertexArray[15] = 1f;

            // Rewinding to 0 after put is needed because GL reads from the buffer's current
            // position.
            rectVertexCoordsBuffer.clear();
            rectVertexCoordsBuffer.position(0);
            rectVertexCoordsBuffer.put(rectVertexArray);
            rectVertexCoordsBuffer.position(0);
        }

        /**
         * Accepts a texture set only if all three are present with non-negative ids and the "from"
         * and "to" photos share one texture name; any other set leaves earlier ids and coordinates
         * in place. Photo coordinates go to the first sampler on unit 0. The alpha map's name goes
         * to the second sampler on unit 1, paired with the "to" photo's coordinates.
         */
        private void refreshTexture(TextureInfo tiPhotoFrom, TextureInfo tiPhotoTo, TextureInfo tiAlpha){
            boolean validTextures = (tiPhotoFrom != null) &&
                    (tiPhotoTo != null) &&
                    (tiAlpha != null) &&
                    (tiPhotoFrom.textureId >= 0) &&
                    (tiPhotoTo.textureId >= 0) &&
                    (tiAlpha.textureId >= 0) &&
                    (tiPhotoFrom.textureId == tiPhotoTo.textureId);
            if(validTextures) {
                rectFirstTextureUnitId = 0;
                rectFirstTextureId = tiPhotoFrom.textureId;

                if (tiPhotoFrom.textureCoordinates != null && tiPhotoFrom.textureCoordinates.length == 8) {
                    System.arraycopy(tiPhotoFrom.textureCoordinates, 0, rectFirstTextureArray, 0, 8);
                } else {
                    // Default coordinates map the bottom vertices to t = 1 and the top vertices to
                    // t = 0, so a bitmap uploaded with its first row at t = 0 appears upright.
                    rectFirstTextureArray[0] = 0f;
                    rectFirstTextureArray[1] = 1f;
                    rectFirstTextureArray[2] = 1f;
                    rectFirstTextureArray[3] = 1f;
                    rectFirstTextureArray[4] = 0f;
                    rectFirstTextureArray[5] = 0f;
                    rectFirstTextureArray[6] = 1f;
                    rectFirstTextureArray[7] = 0f;
                }

                rectSecondTextureUnitId = 1;
                rectSecondTextureId = tiAlpha.textureId;
                if (tiPhotoTo.textureCoordinates != null && tiPhotoTo.textureCoordinates.length == 8) {
                    System.arraycopy(tiPhotoTo.textureCoordinates, 0, rectSecondTextureArray, 0, 8);
                } else {
                    rectSecondTextureArray[0] = 0f;
                    rectSecondTextureArray[1] = 1f;
                    rectSecondTextureArray[2] = 1f;
                    rectSecondTextureArray[3] = 1f;
                    rectSecondTextureArray[4] = 0f;
                    rectSecondTextureArray[5] = 0f;
                    rectSecondTextureArray[6] = 1f;
                    rectSecondTextureArray[7] = 0f;
                }


                rectFirstTextureCoordsBuffer.clear();
                rectFirstTextureCoordsBuffer.position(0);
                rectFirstTextureCoordsBuffer.put(rectFirstTextureArray);
                rectFirstTextureCoordsBuffer.position(0);

                rectSecondTextureCoordsBuffer.clear();
                rectSecondTextureCoordsBuffer.position(0);
                rectSecondTextureCoordsBuffer.put(rectSecondTextureArray);
                rectSecondTextureCoordsBuffer.position(0);


            }
        }
    }

    /**
     * Used for texture bitmap access optimization. Checks and creates if necessary
     * new bitmap upload to video memory.
     */
    public final class CachedTexture extends PhotoUtils.AutoIdObject{
        /**
         * Id of the source CachedBitmap and the cache lookup key; -1 for the empty entry built
         * from a null bitmap.
         */
        final int cachedBitmapId;

        /**
         * Both constructors set this to true, so releaseReference always takes the pruning path.
         */
        final boolean putInCache;
        /**
         * False only for bitmaps whose uri starts with "black"; such entries stay cached even with
         * no references.
         */
        final boolean removeFromCacheWhenNoReferences;
        /**
         * tryGetFromCache sets this to 1 on creation and increments it on each reuse.
         * releaseReference decrements it and never takes it below 0.
         */
        int referenceCount = 0;
        private TextureInfo ti;

        protected CachedTexture(){
            cachedBitmapId = -1;
            ti = null;
            putInCache = true;
            removeFromCacheWhenNoReferences = true;
        }

        /**
         * Uploads the bitmap to GL at once, so this must run where the GL context is current. The
         * uri must be non-null. A "black" prefix pins the entry in the cache, and every other uri
         * leaves it removable.
         */
        protected CachedTexture(PhotoUtils.CachedBitmap _cachedBitmap){

            TextureInfo tmpTI = null;
            boolean tmpRemoveFromCacheWhenNoReferences  = true;

            tmpTI = addTexture(_cachedBitmap, null);
            String uri = _cachedBitmap.uri;
            if(uri.startsWith("black")) {
                tmpRemoveFromCacheWhenNoReferences = false;
            }
            else if(uri.startsWith("alpha")) {
                tmpRemoveFromCacheWhenNoReferences = true;
            }
            else if(uri.equals("bg_port")) {
                tmpRemoveFromCacheWhenNoReferences = true;
            }
            else if(uri.equals("bg_land")) {
                tmpRemoveFromCacheWhenNoReferences = true;
            }
            else if(uri.equals("spinner")) {
                tmpRemoveFromCacheWhenNoReferences = true;
            }
            else if(uri.startsWith("default")) {
                tmpRemoveFromCacheWhenNoReferences = true;
            }
            else {
                tmpRemoveFromCacheWhenNoReferences = true;
            }

            cachedBitmapId = _cachedBitmap.getId();
            ti = tmpTI;
            putInCache = true;
            removeFromCacheWhenNoReferences = tmpRemoveFromCacheWhenNoReferences;
        }

        /**
         * Drops one reference and then prunes the whole cache. Pruning deletes the GL texture of
         * every unreferenced removable entry, including this one if its count reached 0. A call at
         * count 0 does nothing, so extra releases cannot push the count negative.
         */
        public void releaseReference(){
            if(referenceCount > 0) {
                referenceCount--;
                if (putInCache) {
                    TextureCache textureCache = GLES20Renderer.this.getTextureCache();
                    textureCache.pruneCache();
                }
                else if (!putInCache && (referenceCount == 0)) {
                    recycleTexture();
                }
            }
        }

        public TextureInfo getTextureInfo(){
            return ti;
        }


        /**
         * Deletes the GL texture once and clears the field, so repeated calls do nothing and
         * getTextureInfo returns null afterwards.
         */
        void recycleTexture(){
            if(ti != null) {
                deleteTexture(ti);
                ti = null;
            }
        }
    }

    /**
     * Contains cached texture instances. Automatically takes care of allocated Openg texture instances.
     */
    public final class TextureCache extends ArrayList<CachedTexture>{
        private static final long serialVersionUID = -4838618612556180897L;

        /**
         * Attempts to retrieve texture from cache. Data object may or may not be recycled.
         * 根据缓存基图附带的数据来 获取 texture ，若不存在则创建返回，且会重用减少内存消耗。
         * @param _cachedBitmap cached bitmap data object to search
         * @return valid CachedTexture instance
         */
        public final CachedTexture tryGetFromCache(PhotoUtils.CachedBitmap _cachedBitmap){
            // Searches linearly by bitmap id. A hit increments the existing entry's count and
            // reuses its GL texture; a miss uploads the bitmap into a new entry with count 1 and
            // appends it. A null bitmap yields a fresh empty entry with no texture, which is not
            // cached. Each call with a non-null bitmap therefore adds one reference that
            // releaseReference must give back.
            CachedTexture retVal = null;
            if(_cachedBitmap != null) {
                final int n = size();
                CachedTexture tmpCT = null;
                boolean found = false;
                for (int i = 0; i < n; i++) {
                    tmpCT = get(i);
                    if(tmpCT.cachedBitmapId == _cachedBitmap.getId()){
                        retVal = tmpCT;
                        found = true;
                        break;
                    }
                }

                if(found){
                    retVal.referenceCount++;
                    if(PhotoWall.DEBUG_PROFILE.DEBUG_TEXTURE_CACHE_REUSE) {
                        Log.d("GLES20Renderer", "TextureCache: Reusing texture for " + _cachedBitmap.uri);
                    }
                }
            }

            if(_cachedBitmap != null){
                if(retVal == null){
                    retVal = new CachedTexture(_cachedBitmap);
                    retVal.referenceCount = 1;
                    if(retVal.putInCache) {
                        addToCache(retVal);
                    }
                }
            }
            else{
                retVal = new CachedTexture();
            }
            return retVal;
        }

        /**
         * Debug-only tally in four groups by whether an entry is referenced and whether it can be
         * removed. The log reads Used = {pinned, removable} and Unused = {pinned, removable}.
         */
        private void logCacheStatus(){
            int nUnusedUnremovable = 0;
            int nUnusedRemovable = 0;
            int nInUseUnremovable = 0;
            int nInUseRemovable = 0;
            int n = this.size();
            CachedTexture tmpCT = null;
            for(int i = 0; i < n; i++){
                tmpCT = this.get(i);
                if(tmpCT.referenceCount == 0 && tmpCT.removeFromCacheWhenNoReferences){
                    nUnusedRemovable++;
                }
                else if(tmpCT.referenceCount == 0 && !(tmpCT.removeFromCacheWhenNoReferences)){
                    nUnusedUnremovable++;
                }
                else if (tmpCT.referenceCount != 0 && tmpCT.removeFromCacheWhenNoReferences){
                    nInUseRemovable++;
                }
                else {
                    nInUseUnremovable++;
                }
            }
            Log.d("GLES20Renderer", "TextureCache: Total = "+n+" Used = {"+nInUseUnremovable+", "+nInUseRemovable+"} Unused = {"+nUnusedUnremovable+", "+nUnusedRemovable+"}");
        }

        private final void addToCache(CachedTexture _cachedTexture){
            this.add(_cachedTexture);
            if(PhotoWall.DEBUG_PROFILE.DEBUG_TEXTURE_CACHE) {
                logCacheStatus();
            }
        }

        /**
         * Works in two passes. The first counts unreferenced removable entries, so when there are
         * none nothing is touched. The second walks backwards so removing index i does not shift
         * the entries still to be visited. Returns how many entries were removed and deleted from
         * GL.
         */
        final int pruneCache(){
            int nUnused = 0;
            int n = this.size();
            CachedTexture tmpCT = null;
            for(int i = 0; i < n; i++){
                tmpCT = this.get(i);
                if(tmpCT.referenceCount <= 0 && tmpCT.removeFromCacheWhenNoReferences){
                    nUnused++;
                }
            }

            int nDeleted = 0;
            if(nUnused > 0){
                for(int i = (n-1); i >= 0; i--){
                    tmpCT = this.get(i);
                    if(tmpCT.referenceCount <= 0 && tmpCT.removeFromCacheWhenNoReferences){
                        removeFromCache(tmpCT);
                        nDeleted++;
                    }
                }
            }
            return nDeleted;
        }

        /**
         * Takes the entry out of the list before deleting its GL texture, so later lookups cannot
         * return an entry whose texture is gone.
         */
        private final void removeFromCache(CachedTexture _cachedTexture){
            this.remove(_cachedTexture);
            _cachedTexture.recycleTexture();
            if(PhotoWall.DEBUG_PROFILE.DEBUG_TEXTURE_CACHE) {
                logCacheStatus();
            }
        }
    }

    /**
     * Contains texture data required for drawing.
     */
    public static class TextureInfo {
        /**
         * GL texture name; refreshTexture treats negative values as invalid.
         */
        public final int textureId;
        /**
         * Eight floats, one (s, t) pair per quad vertex in vertex order. Copied on construction,
         * so the caller's array can change afterwards; a null array throws NullPointerException.
         */
        final float[] textureCoordinates;
        public TextureInfo(int _textureId, float[] _textureCoordinates) {
            textureId = _textureId;
            int n = _textureCoordinates.length;
            textureCoordinates = new float[n];
            System.arraycopy(_textureCoordinates, 0, textureCoordinates, 0, n);
        }
    }

    /**
     * Contains shader program handles. Holds openGL program id's and
     * all uniforms and attributes handles used for drawing.
     * 包含了 shader 程序控制器，持有着 openGL 程序 貌似就是程序状态结构体
     */
    public class ProgramInfo{
        /**
         * GL program and shader names plus uniform and attribute locations, -1 until set or when
         * absent. addProgram fills them, and setProgram copies them into the renderer's fields
         * before drawing.
         */
        int iProgramId = -1;
        int iVertexShaderId = -1;
        int iFragmentShaderId = -1;
        int iProgramParamsHandle = -1;
        int iMatrixHandle = -1;
        int iFirstTextureHandle = -1;
        int iSecondTextureHandle = -1;
        int iVertexCoordsHandle = -1;
        int iFirstTextureCoordsHandle = -1;
        int iSecondTextureCoordsHandle = -1;
    }

    /**
     * A 0x0 INVALID placeholder until the first onSurfaceChanged replaces it.
     */
    private ScreenParams screenParams = new ScreenParams(0,0,ScreenParams.ScreenOrientation.INVALID);

    /**
     * Handles of the program last passed to setProgram. Every Rectangle of this renderer shares
     * them and reads them during draw.
     */
    protected int programId = -1;
    protected int programParamsHandle = -1;
    protected int matrixHandle = -1;
    protected int vertexCoordsHandle = -1;
    protected int firstTextureHandle = -1;
    protected int firstTextureCoordsHandle = -1;
    protected int secondTextureHandle = -1;
    protected int secondTextureCoordsHandle = -1;
    /**
     * Backs the uv4ShaderParams vec4 uniform.
     */
    protected final float[] programParamsArray = new float[4];
    protected final FloatBuffer programParamsBuffer = ByteBuffer.allocateDirect(programParamsArray.length * Float.BYTES).order(ByteOrder.nativeOrder()).asFloatBuffer();

    /**
     * One cache per renderer instance; CachedTexture reaches it through the enclosing renderer.
     */
    private final TextureCache TEXTURE_CACHE = new TextureCache();

    public final TextureCache getTextureCache() { return TEXTURE_CACHE; }

    @Override
    public  void onSurfaceChanged(GL10 _gl, int _width, int _height){
        // Landscape only when width exceeds height, so a square surface counts as portrait.
        this.screenParams = new ScreenParams(_width, _height, (_width > _height)?(ScreenParams.ScreenOrientation.LANDSCAPE):(ScreenParams.ScreenOrientation.PORTRAIT));

    }

    public final ScreenParams getScreenParams(){ return screenParams; }

    /**
     * Creates a texture, binds it and sets linear filtering without mipmaps and clamp-to-edge
     * wrapping, which lets ES 2.0 sample non-power-of-two bitmaps. It then uploads level 0 from
     * the bitmap and leaves the new texture bound. A bitmap with a null config only causes a log
     * line before the upload.
     */
    private static final int loadTextureGLES(Bitmap _bitmap){
        if(_bitmap == null){
            throw new NullPointerException("_bitmap SHOULD NOT be null!");
        }
        checkGLES20Error("Before loadTextureGLES.");

        int[] textureIndex = new int[1];
        // Create a handle to our OpenGL texture object.
        GLES20.glGenTextures(1, textureIndex, 0);
        checkGLES20Error("glGenTextures");
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureIndex[0]);
        checkGLES20Error("glBindTexture");
        // Set filtering
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        // Set wrapping
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);

        Bitmap.Config bitmapConfig = _bitmap.getConfig();
        if(bitmapConfig == null){
            Log.d("GLES20Renderer", "Unrecognized bitmapConfig! Trying with default value ARGB_8888");
        }
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, _bitmap, 0);
        checkGLES20Error("texImage2D");

        return textureIndex[0];
    }

    /**
     * Uploads the cached bitmap and pairs the new texture name with coordinates; null coordinates
     * select the default upright mapping.
     */
    protected static final TextureInfo addTexture(PhotoUtils.CachedBitmap _cachedBitmap, float[] _textureCoordinates){
        return addTexture(_cachedBitmap.getBitmap(), _textureCoordinates);
    }

    private static final TextureInfo addTexture(Bitmap _bitmap, float[] _textureCoordinates){
        int textureId = loadTextureGLES(_bitmap);
        if(textureId == -1){
            return null;
        }

        // Anything other than exactly eight floats is replaced by the default mapping, so
        // TextureInfo always receives eight coordinates here.
        float[] acceptedTextureCoordinates = new float[8];
        if(_textureCoordinates != null && _textureCoordinates.length == 8){
            System.arraycopy(_textureCoordinates, 0, acceptedTextureCoordinates, 0, 8);
        }
        else{
            acceptedTextureCoordinates[0] = 0f;
            acceptedTextureCoordinates[1] = 1f;
            acceptedTextureCoordinates[2] = 1f;
            acceptedTextureCoordinates[3] = 1f;
            acceptedTextureCoordinates[4] = 0f;
            acceptedTextureCoordinates[5] = 0f;
            acceptedTextureCoordinates[6] = 1f;
            acceptedTextureCoordinates[7] = 0f;
        }
        return new TextureInfo(textureId, acceptedTextureCoordinates);
    }

    /**
     * Texture name 0 is GL's default texture and is never deleted. A null argument is logged
     * rather than thrown.
     */
    protected static final void deleteTexture(TextureInfo _ti){
        if(_ti == null){
            Log.e("GLES20Renderer", "Cannot delete null texture.");
        }
        else {
            checkGLES20Error("Before deleteTexture");
            if(_ti.textureId != 0) {
                int[] glTextureID = {_ti.textureId};
                GLES20.glDeleteTextures(1, glTextureID, 0);
            }
            checkGLES20Error("After deleteTexture");
        }
    }

    /**
     * Returns the shader name, or -1 when creation or compilation fails. On a compile failure it
     * logs the info log and deletes the shader first. Callers test for -1, not 0.
     */
    private static final int loadShaderGLES(int _shaderType, String _shaderSource) {
        checkGLES20Error("Before loadShaderGLES.");
        int shader = GLES20.glCreateShader(_shaderType); // create shader . this shaderType is GLES20.GL_VERTEX_SHADER / GLES20.GL_FRAGMENT_SHADER
        checkGLES20Error("glCreateShader");

        if (shader == 0) {
            Log.e("GLES20Renderer", "Could not create shader " + _shaderType);
            Log.e("GLES20Renderer", GLES20.glGetShaderInfoLog(shader));
            shader = -1;
        } else {
            GLES20.glShaderSource(shader, _shaderSource); // set vertexShader/fragmentShader source code.
            GLES20.glCompileShader(shader); // compile shader.
            int[] compiled = new int[1];
            GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compiled, 0); //get shader compile param.
            if (compiled[0] == 0) {
                Log.e("GLES20Renderer", "Could not compile shader " + _shaderType + ":");
                Log.e("GLES20Renderer", GLES20.glGetShaderInfoLog(shader));
                GLES20.glDeleteShader(shader);
                shader = -1;
            }
        }
        return shader;
    }

    /**
     * Compiles both shaders, links them and looks up the fixed variable names the draw code uses.
     * um4MVPMatrix, us2FirstTexture, av4Vertex and both texture-coordinate attributes are required
     * and throw RuntimeException if missing. GLSL drops variables the shader never uses, so an
     * unused one counts as missing. uv4ShaderParams and us2SecondTexture may stay -1, and draw
     * then skips them.
     */
    public final ProgramInfo addProgram(String _vertexSource, String _fragmentSource){

        checkGLES20Error("Before addProgram.");
        int vertexShaderId = loadShaderGLES(GLES20.GL_VERTEX_SHADER, _vertexSource);
        if (vertexShaderId == -1) {
            Log.e("GLES20Renderer", "Could not create vertex shader.");
            throw new RuntimeException("Could not create vertex shader.");
        }
        int fragmentShaderId = loadShaderGLES(GLES20.GL_FRAGMENT_SHADER, _fragmentSource);
        if (fragmentShaderId == -1) {
            Log.e("GLES20Renderer", "Could not create fragment shader.");
            throw new RuntimeException("Could not create fragment shader.");
        }

        int progProgramId = GLES20.glCreateProgram(); // create openGL program. 在OPENGL 中，GLSL (OpenGL Shading Language)着色语言在OpenGL内是通过着色器程序进行操作的
        checkGLES20Error("glCreateProgram");
        if (progProgramId == 0) {
            Log.e("GLES20Renderer", "Could not create program ");
            throw new RuntimeException("Could not create program.");
        }

        GLES20.glAttachShader(progProgramId, vertexShaderId);
        checkGLES20Error("glAttachShader");
        GLES20.glAttachShader(progProgramId, fragmentShaderId);
        checkGLES20Error("glAttachShader");

        GLES20.glLinkProgram(progProgramId); // 链接 fragmentShader and vertexShader.
        int[] linkStatus = new int[1];
        GLES20.glGetProgramiv(progProgramId, GLES20.GL_LINK_STATUS, linkStatus, 0);
        if (linkStatus[0] != GLES20.GL_TRUE ) {
            Log.e("GLES20Renderer", "Could not link program: ");
            Log.e("GLES20Renderer", GLES20.glGetProgramInfoLog(progProgramId));
            GLES20.glDeleteProgram(progProgramId);
            checkGLES20Error("glDeleteProgram");
            throw new RuntimeException("Could not create program.");
        }

        // Get locations of all uniform/attrib variable in shader.
        int progProgramParamsHandle = GLES20.glGetUniformLocation(progProgramId, "uv4ShaderParams");
        checkGLES20Error("glGetUniformLocation uv4ShaderParams");

        int progMatrixHandle = GLES20.glGetUniformLocation(progProgramId, "um4MVPMatrix");
        checkGLES20Error("glGetUniformLocation um4MVPMatrix");
        if(progMatrixHandle == -1){
            throw new RuntimeException("Incorrect shader. Could not get find uniform um4MVPMatrix.");
        }

        int progFirstTextureHandle = GLES20.glGetUniformLocation(progProgramId, "us2FirstTexture");
        checkGLES20Error("glGetUniformLocation us2FirstTexture");
        if(progFirstTextureHandle == -1){
            throw new RuntimeException("Incorrect shader. Could not get find uniform us2FirstTexture.");
        }

        int progSecondTextureHandle = GLES20.glGetUniformLocation(progProgramId, "us2SecondTexture");

        int progVertexCoordsHandle = GLES20.glGetAttribLocation(progProgramId, "av4Vertex");
        checkGLES20Error("glGetAttribLocation av4Vertex");
        if(progVertexCoordsHandle == -1){
            throw new RuntimeException("Incorrect shader. Could not get find attribute av4Vertex.");
        }

        int progFirstTextureCoordsHandle = GLES20.glGetAttribLocation(progProgramId, "av2FirstTextureCoord");
        checkGLES20Error("glGetAttribLocation av2FirstTextureCoord");
        if(progFirstTextureCoordsHandle == -1){
            throw new RuntimeException("Incorrect shader. Could not get find attribute av2FirstTextureCoord.");
        }

        int progSecondTextureCoordsHandle = GLES20.glGetAttribLocation(progProgramId, "av2SecondTextureCoord");
        checkGLES20Error("glGetAttribLocation av2SecondTextureCoord");
        if(progSecondTextureCoordsHandle == -1){
            throw new RuntimeException("Incorrect shader. Could not get find attribute av2SecondTextureCoord.");
        }

        ProgramInfo retVal = new ProgramInfo();
        retVal.iProgramId = progProgramId;
        retVal.iVertexShaderId = vertexShaderId;
        retVal.iFragmentShaderId = fragmentShaderId;
        retVal.iProgramParamsHandle = progProgramParamsHandle;
        retVal.iMatrixHandle = progMatrixHandle;
        retVal.iFirstTextureHandle = progFirstTextureHandle;
        retVal.iSecondTextureHandle = progSecondTextureHandle;
        retVal.iVertexCoordsHandle = progVertexCoordsHandle;
        retVal.iFirstTextureCoordsHandle = progFirstTextureCoordsHandle;
        retVal.iSecondTextureCoordsHandle = progSecondTextureCoordsHandle;

        return retVal;
    }

    /**
     * Verifies if a GLES error has occurred and logs it.
     * @param _operation operation hint
     */
    protected static final void checkGLES20Error(String _operation) {
        checkGLES20Error(_operation, true);
    }
    /**
     * Reads one pending error with glGetError and logs its numeric code with the operation label.
     * glGetError returns and clears one flag per call, so the "Before ..." calls keep an earlier
     * error from being blamed on the next operation.
     */
    protected static final void checkGLES20Error(String _operation, boolean _throwException) {
        int error = GLES20.glGetError();
        if (error != GLES20.GL_NO_ERROR) {
            String msg = "OpenGL ES 2.0 Error: " + error + " in operation " + _operation;
            Log.e("GLES Renderer", msg);
        }
    }
    /**
     * Writes the four values into the uv4ShaderParams vec4; Rectangle.draw passes (blend, alpha,
     * 0, 0). glUniform writes to the program in use, so this must follow glUseProgram.
     */
    protected final void setProgramParams(float _programParams0, float _programParams1, float _programParams2, float _programParams3) {
        programParamsArray[0] = _programParams0;
        programParamsArray[1] = _programParams1;
        programParamsArray[2] = _programParams2;
        programParamsArray[3] = _programParams3;

        programParamsBuffer.clear();
        programParamsBuffer.position(0);
        programParamsBuffer.put(programParamsArray);
        programParamsBuffer.position(0);

        checkGLES20Error("Before glUniform4fv");
        if(programParamsHandle != -1) {
            GLES20.glUniform4fv(programParamsHandle, 1, programParamsBuffer);
            checkGLES20Error("glUniform4fv");
        }
    }

    /**
     * Copies every handle from _pi; a null argument throws NullPointerException.
     */
    protected final void setProgram(ProgramInfo _pi){
        programId = _pi.iProgramId;
        programParamsHandle = _pi.iProgramParamsHandle;
        matrixHandle = _pi.iMatrixHandle;
        firstTextureHandle = _pi.iFirstTextureHandle;
        secondTextureHandle = _pi.iSecondTextureHandle;
        vertexCoordsHandle = _pi.iVertexCoordsHandle;
        firstTextureCoordsHandle = _pi.iFirstTextureCoordsHandle;
        secondTextureCoordsHandle = _pi.iSecondTextureCoordsHandle;
    }

    /**
     * Immutable snapshot of the surface size and orientation.
     */
    public static final class ScreenParams{
        public enum  ScreenOrientation{
            INVALID, PORTRAIT, LANDSCAPE;

            public String describe(){
                String retVal = null;
                switch(this){
                    case INVALID: retVal = "Invalid"; break;
                    case PORTRAIT: retVal = "Portrait"; break;
                    case LANDSCAPE: retVal = "Landscape"; break;
                    default: {
                        throw new PhotoUtils.IncorrectUsageException("Missing case in ScreenOrientation.describe()!");
                    }
                }
                return retVal;
            }
        };
        public final ScreenResolution screenResolution;
        public final ScreenOrientation screenOrientation;

        /**
         * A null orientation throws NullPointerException from the switch before the default branch
         * is reached.
         */
        public ScreenParams(int _screenWidth, int _screenHeight, ScreenOrientation _screenOrientation){
            screenResolution = new ScreenResolution(_screenWidth, _screenHeight);
            switch(_screenOrientation){
                case INVALID :{
                    screenOrientation = ScreenOrientation.INVALID;
                } break;
                case PORTRAIT : {
                    screenOrientation = ScreenOrientation.PORTRAIT;
                }break;
                case LANDSCAPE : {
                    screenOrientation = ScreenOrientation.LANDSCAPE;
                }break;
                default: {
                    throw new IllegalArgumentException("Invalid value for _screenOrientation argument!");
                }
            }
        }

        public static class ScreenResolution{
            public final int maxSideLength;
            public final int minSideLength;
            public final int width;
            public final int height;

            public ScreenResolution(int _width, int _height){
                width = _width;
                height = _height;
                // Storing min and max sides lets isSameAs treat rotated sizes as equal: 1080x1920
                // and 1920x1080 both have min 1080 and max 1920.
                minSideLength = Math.min(_width, _height);
                maxSideLength = Math.max(_width, _height);
            }

            public boolean isSameAs(ScreenResolution _other){
                boolean retVal = (_other != null) && (maxSideLength == _other.maxSideLength) && (minSideLength == _other.minSideLength);
                return retVal;

            }

            public String describe(){
                String retVal = "width = "+width+" height = "+height+" minSide = "+minSideLength+" maxSide = "+maxSideLength;
                return retVal;
            }

        }

        public String describe(){
            String retVal = "Resolution = "+screenResolution.describe()+" Orientation = "+screenOrientation.describe();
            return retVal;
        }

        /**
         * Also requires the same orientation, so a rotated surface of equal size does not match.
         */
        public boolean isSameAs(ScreenParams _other){
            boolean retVal = (_other != null && (screenOrientation == _other.screenOrientation) && (screenResolution.isSameAs(_other.screenResolution)));
            return retVal;
        }

    }
}
