/*
 * Builds animator objects from an XML animation resource. loadAnimator(Context, int) opens the
 * resource parser and passes it to createAnimatorFromXml, which walks the tags at one depth. Each
 * "set" tag recurses into its children, and the child animators are then handed to the set to play
 * together or in sequence. Leaf tags go to loadObjectAnimator or to the attribute-based
 * loadAnimator, which read values from a TypedArray whose indexes follow ANIMATOR_ATTRS. Parser
 * and I/O errors are rethrown as Resources.NotFoundException, and the parser is closed whenever it
 * was opened.
 */
package animation;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.content.res.XmlResourceParser;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.util.Xml;
import android.view.animation.AnimationUtils;

import java.io.IOException;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class AnimatorInflater {

    /**
     * The order of this array is the index contract for the attribute-based loadAnimator: 0
     * interpolator, 1 duration, 2 startOffset, 3 repeatCount, 4 repeatMode, 5 valueFrom, 6
     * valueTo, 7 valueType. Reordering entries would make each getInt or peekValue read a
     * different attribute.
     */
    private static final int[] ANIMATOR_ATTRS = {
            android.R.attr.interpolator,
            android.R.attr.duration,
            android.R.attr.startOffset,
            android.R.attr.repeatCount,
            android.R.attr.repeatMode,
            android.R.attr.valueFrom,
            android.R.attr.valueTo,
            android.R.attr.valueType
    };

    /**
     * Single attribute, so loadObjectAnimator reads it at index 0.
     */
    private static final int[] PROPERTY_NAME_ATTRS = {
            android.R.attr.propertyName
    };

    private static final int[] ORDERING_ATTRS = {
            android.R.attr.ordering
    };


    /**
     * 将动画资源xml文件加载为ObjectAnimator2或ValueAnimator2，或包含它们的AnimatorSet2
     */
    public static Animator2 loadAnimator(Context context, int id)
            throws Resources.NotFoundException {
        // Starts as null so that the finally block skips close when getAnimation throws before a
        // parser exists.
        XmlResourceParser parser = null;
        try {
            parser = context.getResources().getAnimation(id);
            return loadAnimatorFromXml(context, parser);
        } catch (XmlPullParserException ex) {
            // The message carries the id in hex, so id 2130968576 reads "#0x7f040000". The parser
            // exception is kept as the cause.
            Resources.NotFoundException rnf =
                    new Resources.NotFoundException("Can't load animation resource ID #0x" +
                            Integer.toHexString(id));
            rnf.initCause(ex);
            throw rnf;
        } catch (IOException ex) {
            Resources.NotFoundException rnf =
                    new Resources.NotFoundException("Can't load animation resource ID #0x" +
                            Integer.toHexString(id));
            rnf.initCause(ex);
            throw rnf;
        } finally {
            if (parser != null) parser.close();
        }
    }

    private static Animator2 loadAnimatorFromXml(Context context, XmlPullParser parser)
            throws XmlPullParserException, IOException {
        // The top-level call has no parent set and ordering 0, so the parsed animators are not
        // grouped and only the returned one is used.
        return createAnimatorFromXml(context, parser, Xml.asAttributeSet(parser), null, 0);
    }

    /**
     * 使用XmlPullParser对动画标签进行解析,<set>标签以递归方法解析其子标签
     */
    private static Animator2 createAnimatorFromXml(Context context, XmlPullParser parser,
                                                   AttributeSet attrs, AnimatorSet2 parent, int sequenceOrdering)
            throws XmlPullParserException, IOException {

        Animator2 anim = null;
        ArrayList<Animator2> childAnims = null;

        int type;
        // This is the depth at entry. The loop runs until the end tag that brings the parser back
        // to this depth, or the end of the document. In a recursive call this is the enclosing
        // set's depth, so only that set's children are consumed.
        int depth = parser.getDepth();

        //遍历当前层级下所有标签,返回最后一个对应的Animator2对象
        while (((type = parser.next()) != XmlPullParser.END_TAG ||
                parser.getDepth() > depth)
                && type != XmlPullParser.END_DOCUMENT) {

            // Text, comments and end tags of nested elements are skipped. Only start tags create
            // animators.
            if (type != XmlPullParser.START_TAG) {
                continue;
            }

            String name = parser.getName();

            if (name.equals("objectAnimator")) {
                anim = loadObjectAnimator(context, attrs);
            } else if (name.equals("animator")) {
                anim = loadAnimator(context, attrs, null);
            } else if (name.equals("set")) {
                // The set's children are parsed by the recursive call below and attached to it
                // there. The call's return value is not needed, and the outer loop resumes after
                // the set's end tag.
                anim = new AnimatorSet2();
                TypedArray a = context.obtainStyledAttributes(attrs, ORDERING_ATTRS);
                TypedValue orderingValue = new TypedValue();
                // When ordering is absent or is not a decimal integer, ordering stays 0 and the
                // children play together.
                a.getValue(0, orderingValue);
                // 只接受十进制整数的ordering，否则按0处理
                int ordering = 0;
                if (orderingValue.type == TypedValue.TYPE_INT_DEC) {
                    ordering = orderingValue.data;
                }
                createAnimatorFromXml(context, parser, attrs, (AnimatorSet2) anim, ordering);
                // The TypedArray is recycled only after the recursion, so it stays held while the
                // children are parsed.
                a.recycle();
            } else {
                // This is a plain RuntimeException, so it is not caught by the two catch blocks
                // and reaches the caller unwrapped. The finally block still closes the parser.
                throw new RuntimeException("Unknown animator name: " + parser.getName());
            }

            // Animators are collected only inside a set. At the top level each tag overwrites
            // anim, so a document with several top-level tags returns the last one.
            if (parent != null) {
                if (childAnims == null) {
                    childAnims = new ArrayList<Animator2>();
                }
                childAnims.add(anim);
            }
        }
        // Children are attached once, after the whole level is read. Ordering 0 uses playTogether
        // and any other value uses playSequentially, so ordering 1 plays the children one after
        // another.
        if (parent != null && childAnims != null) {
            //把解析出的子动画交给父AnimatorSet2
            Animator2[] animsArray = new Animator2[childAnims.size()];
            int index = 0;
            for (Animator2 a : childAnims) {
                animsArray[index++] = a;
            }
            if (sequenceOrdering == 0) {
                parent.playTogether(animsArray);
            } else {
                parent.playSequentially(animsArray);
            }
        }
        return anim;
    }

    /**
     * 新建ObjectAnimator2，设置通用动画属性和propertyName
     */
    private static ObjectAnimator2 loadObjectAnimator(Context context, AttributeSet attrs)
            throws Resources.NotFoundException {
        // The instance is created first so that the shared loader fills it rather than creating a
        // ValueAnimator2.
        ObjectAnimator2 anim = new ObjectAnimator2();

        loadAnimator(context, attrs, anim);

        TypedArray a = context.obtainStyledAttributes(attrs, PROPERTY_NAME_ATTRS);
        // getString gives null when propertyName is absent, and that null is passed to
        // setPropertyName as is.
        String propertyName = a.getString(0);

        anim.setPropertyName(propertyName);
        a.recycle();

        return anim;
    }

    /**
     * 在<animator>或<objectAnimator>标签下，设置动画的属性
     */
    private static ValueAnimator2 loadAnimator(Context context, AttributeSet attrs,
                                               ValueAnimator2 anim) throws Resources.NotFoundException {

        //TypeArray包含了传递进来的属性：interpolator,duration,startOffset,repeatCount,repeatMode,valueFrom,valueTo,valueType
        TypedArray a = context.obtainStyledAttributes(attrs, ANIMATOR_ATTRS);

        // A missing duration or startOffset defaults to 0, and the int is widened to long.
        long duration = (long) a.getInt(1, 0);

        long startDelay = (long) a.getInt(2, 0);

        // valueType 0, which is also the default when the attribute is absent, selects float
        // values. Any other value selects the int path.
        int valueType = a.getInt(7, 0);

        if (anim == null) {
            anim = new ValueAnimator2();
        }

        boolean getFloats = (valueType == 0);

        // peekValue returns null for an attribute that is not set, which is how hasFrom and hasTo
        // are decided.
        TypedValue tvFrom = a.peekValue(5);
        boolean hasFrom = (tvFrom != null);
        int fromType = hasFrom ? tvFrom.type : 0;

        TypedValue tvTo = a.peekValue(6);
        boolean hasTo = (tvTo != null);
        int toType = hasTo ? tvTo.type : 0;

        //属性值为颜色值时,使用Evaluator2逐帧取值
        if ((hasFrom && (fromType >= TypedValue.TYPE_FIRST_COLOR_INT) &&
                (fromType <= TypedValue.TYPE_LAST_COLOR_INT)) ||
                (hasTo && (toType >= TypedValue.TYPE_FIRST_COLOR_INT) &&
                        (toType <= TypedValue.TYPE_LAST_COLOR_INT))) {
            // A color on either end switches to Evaluator2 and forces the int path, even when
            // valueType asked for floats.
            anim.setEvaluator(new Evaluator2());

            getFloats = false;//颜色值按整数处理
        }

        if (getFloats) {
            float valueFrom;
            float valueTo;
            if (hasFrom) {
                if (fromType == TypedValue.TYPE_DIMENSION) {
                    valueFrom = a.getDimension(5, 0f);
                } else {
                    valueFrom = a.getFloat(5, 0f);
                }
                if (hasTo) {
                    if (toType == TypedValue.TYPE_DIMENSION) {
                        valueTo = a.getDimension(6, 0f);
                    } else {
                        valueTo = a.getFloat(6, 0f);
                    }
                    anim.setFloatValues(valueFrom, valueTo);
                } else {
                    anim.setFloatValues(valueFrom);
                }
            } else {
                // In this branch valueFrom is absent. If valueTo is absent too, toType is 0 and
                // getFloat falls back to 0f, so a single value 0 is set.
                if (toType == TypedValue.TYPE_DIMENSION) {
                    valueTo = a.getDimension(6, 0f);
                } else {
                    valueTo = a.getFloat(6, 0f);
                }
                anim.setFloatValues(valueTo);
            }
        } else {
            int valueFrom;
            int valueTo;
            if (hasFrom) {
                if (fromType == TypedValue.TYPE_DIMENSION) {
                    // getDimension converts the dimension to pixels and the cast truncates it, so
                    // 10.7 becomes 10.
                    valueFrom = (int) a.getDimension(5, 0f);
                } else if ((fromType >= TypedValue.TYPE_FIRST_COLOR_INT) &&
                        (fromType <= TypedValue.TYPE_LAST_COLOR_INT)) {
                    valueFrom = a.getColor(5, 0);
                } else {
                    valueFrom = a.getInt(5, 0);
                }

                if (hasTo) {
                    if (toType == TypedValue.TYPE_DIMENSION) {
                        valueTo = (int) a.getDimension(6, 0f);
                    } else if ((toType >= TypedValue.TYPE_FIRST_COLOR_INT) &&
                            (toType <= TypedValue.TYPE_LAST_COLOR_INT)) {
                        valueTo = a.getColor(6, 0);
                    } else {
                        valueTo = a.getInt(6, 0);
                    }
                    anim.setIntValues(valueFrom, valueTo);
                } else {
                    anim.setIntValues(valueFrom);
                }
            } else {
                // Unlike the float path, the int path sets no values at all when neither valueFrom
                // nor valueTo is present.
                if (hasTo) {
                    if (toType == TypedValue.TYPE_DIMENSION) {
                        valueTo = (int) a.getDimension(6, 0f);
                    } else if ((toType >= TypedValue.TYPE_FIRST_COLOR_INT) &&
                            (toType <= TypedValue.TYPE_LAST_COLOR_INT)) {
                        valueTo = a.getColor(6, 0);
                    } else {
                        valueTo = a.getInt(6, 0);
                    }
                    anim.setIntValues(valueTo);
                }
            }
        }

        anim.setDuration(duration);
        anim.setStartDelay(startDelay);

        // Repeat count and mode are set only when present, so otherwise the animator keeps its own
        // defaults.
        if (a.hasValue(3)) {
            anim.setRepeatCount(a.getInt(3, 0));
        }
        if (a.hasValue(4)) {
            anim.setRepeatMode(a.getInt(4, 1));
        }

        // A resource id of 0 means no interpolator attribute, so only a positive id loads one.
        int resID = a.getResourceId(0, 0);
        if (resID > 0) {
            anim.setInterpolator(AnimationUtils.loadInterpolator(context, resID));
        }

        a.recycle();

        return anim;
    }
}
