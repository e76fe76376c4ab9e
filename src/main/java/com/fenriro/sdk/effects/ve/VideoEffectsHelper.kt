/*
 * Keeps each catalogued effect as a pair of a numeric id and a VideoEffect with its class and
 * resource identifier, in four lists joined into allEffects. The lookups by id, class or simple
 * name scan allEffects and take the first match. The takeAvailable functions turn a list into
 * providers: FX, speed and equalizer entries go through the licence check in available, and
 * transitions skip it. The create functions build object and mask drawables directly and use no
 * catalogue id.
 */
package com.fenriro.sdk.effects.ve

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import com.fenriro.sdk.core.effects.EffectDrawable
import com.fenriro.sdk.core.effects.EqualizerEffect
import com.fenriro.sdk.core.effects.RectParams
import com.fenriro.sdk.core.effects.VisualEffectDrawable
import com.fenriro.sdk.core.ext.getResourceByName
import com.fenriro.sdk.effects.ve.equalizer.CaveEqualizerEffect
import com.fenriro.sdk.effects.ve.equalizer.DeepEqualizerEffect
import com.fenriro.sdk.effects.ve.equalizer.EchoEqualizerEffect
import com.fenriro.sdk.effects.ve.equalizer.EqualizerEffectProvider
import com.fenriro.sdk.effects.ve.equalizer.MegaphoneEqualizerEffect
import com.fenriro.sdk.effects.ve.equalizer.RadioEqualizerEffect
import com.fenriro.sdk.effects.ve.equalizer.RobotEqualizerEffect
import com.fenriro.sdk.effects.ve.equalizer.SquirrelEqualizerEffect
import com.fenriro.sdk.effects.ve.mask.MaskDrawable
import com.fenriro.sdk.effects.ve.`object`.BitmapObjectDrawable
import com.fenriro.sdk.effects.ve.`object`.BlurObjectDrawable
import com.fenriro.sdk.effects.ve.`object`.GifObjectDrawable
import com.fenriro.sdk.effects.ve.speed.RapidEffectDrawable
import com.fenriro.sdk.effects.ve.speed.SlowMotionEffectDrawable
import com.fenriro.sdk.effects.ve.transitions.TransitionEffectProvider
import com.fenriro.sdk.effects.ve.transitions.fade.FadeTransitionDrawable
import com.fenriro.sdk.effects.ve.transitions.scrolldown.ScrollDownTransitionDrawable
import com.fenriro.sdk.effects.ve.transitions.scrollleft.ScrollLeftTransitionDrawable
import com.fenriro.sdk.effects.ve.transitions.scrollright.ScrollRightTransitionDrawable
import com.fenriro.sdk.effects.ve.transitions.scrollup.ScrollUpTransitionDrawable
import com.fenriro.sdk.effects.ve.transitions.spinright.SpinTransitionDrawable
import com.fenriro.sdk.effects.ve.transitions.whipdown.WhipDownTransitionDrawable
import com.fenriro.sdk.effects.ve.transitions.whipleft.WhipLeftTransitionDrawable
import com.fenriro.sdk.effects.ve.transitions.whipright.WhipRightTransitionDrawable
import com.fenriro.sdk.effects.ve.transitions.whipup.WhipUpTransitionDrawable
import com.fenriro.sdk.effects.ve.visual.GrayscaleEffectDrawable
import com.fenriro.sdk.effects.ve.visual.InvertEffectDrawable
import com.fenriro.sdk.effects.ve.visual.MirrorEffectDrawable
import com.fenriro.sdk.effects.ve.visual.SepiaEffectDrawable
import com.fenriro.sdk.token.storage.license.FenriroLicenseManager
import java.util.UUID

/**
 * The catalogue of the SDK's own effects and their ids. Licensed post-processing ids: 101-127
 * visual FX, 201-202 speed, 301-307 equalizer; transitions need no licence and take 401 up.
 */
object VideoEffectsHelper {

    /**
     * The order of this list is the order takeAvailableFxEffects returns after filtering.
     */
    private val fxEffects = listOf(
        101L to VideoEffect(GrayscaleEffectDrawable::class.java, "grayscale"),
        102L to VideoEffect(SepiaEffectDrawable::class.java, "sepia"),
        103L to VideoEffect(InvertEffectDrawable::class.java, "invert"),
        104L to VideoEffect(MirrorEffectDrawable::class.java, "mirror"),
    )
    /**
     * Speed effects share DrawableEffectProvider with the FX effects and differ only in the
     * speed_effect_ resource prefix.
     */
    private val speedEffects = listOf(
        201L to VideoEffect(SlowMotionEffectDrawable::class.java, "slowmo"),
        202L to VideoEffect(RapidEffectDrawable::class.java, "rapid"),
    )
    /**
     * These ids go through the same licence check as FX, but EqualizerEffectProvider wraps them
     * instead of DrawableEffectProvider.
     */
    private val equalizerEffects = listOf(
        301L to VideoEffect(EchoEqualizerEffect::class.java, "echo"),
        302L to VideoEffect(RobotEqualizerEffect::class.java, "robot"),
        303L to VideoEffect(DeepEqualizerEffect::class.java, "deep"),
        304L to VideoEffect(SquirrelEqualizerEffect::class.java, "squirrel"),
        305L to VideoEffect(MegaphoneEqualizerEffect::class.java, "megaphone"),
        306L to VideoEffect(RadioEqualizerEffect::class.java, "radio"),
        307L to VideoEffect(CaveEqualizerEffect::class.java, "cave"),
    )
    /**
     * Each transition class needs a public constructor taking one Float, since
     * TransitionProvider.provide looks it up by reflection; if it is missing, the failure comes
     * only when provide runs.
     */
    private val transitionEffects = listOf(
        401L to VideoEffect(FadeTransitionDrawable::class.java, "fade"),
        402L to VideoEffect(ScrollLeftTransitionDrawable::class.java, "scroll_left"),
        403L to VideoEffect(ScrollRightTransitionDrawable::class.java, "scroll_right"),
        404L to VideoEffect(ScrollUpTransitionDrawable::class.java, "scroll_up"),
        405L to VideoEffect(ScrollDownTransitionDrawable::class.java, "scroll_down"),
        406L to VideoEffect(WhipLeftTransitionDrawable::class.java, "whip_left"),
        407L to VideoEffect(WhipRightTransitionDrawable::class.java, "whip_right"),
        408L to VideoEffect(WhipUpTransitionDrawable::class.java, "whip_up"),
        409L to VideoEffect(WhipDownTransitionDrawable::class.java, "whip_down"),
        410L to VideoEffect(SpinTransitionDrawable::class.java, "spin"),
    )
    /**
     * Draw-type codes given to BitmapObjectDrawable; they tell text apart from captions, which
     * share the same drawable class.
     */
    private const val TYPE_TEXT = 7
    private const val TYPE_CAPTIONS = 10

    /**
     * Ids must stay unique across all four lists, because getClassByEffectId returns the first
     * match and a repeated id would hide the later entry. In the same way, a class listed twice
     * reports only its first id.
     */
    private val allEffects: List<Pair<Long, VideoEffect<*>>> = fxEffects + speedEffects + equalizerEffects + transitionEffects

    /**
     * The effect id of [clazz]; 0 for a class outside the catalogue.
     */
    fun getIdByEffectClass(clazz: Class<*>): Long = allEffects.firstOrNull { it.second.clazz == clazz }?.first ?: 0L

    /**
     * Returns null for an id that is in none of the lists, such as the 0 that getIdByEffectClass
     * gives for an unknown class.
     */
    fun getClassByEffectId(id: Long): Class<*>? = allEffects.firstOrNull { it.first == id }?.second?.clazz

    /**
     * The AR mask effect of the effect folder at [effectUri].
     */
    fun createMaskEffect(effectUri: Uri): VisualEffectDrawable = MaskDrawable(effectUri)

    /**
     * Text on video (type 7): [bitmap] drawn into [rectParams], in video pixels.
     */
    fun createTextEffect(uuid: UUID, bitmap: Bitmap, rectParams: RectParams): VisualEffectDrawable =
        BitmapObjectDrawable(uuid, TYPE_TEXT, bitmap, rectParams)

    /**
     * A caption (type 10): [bitmap] drawn into [rectParams], in video pixels.
     */
    fun createCaptionsEffect(uuid: UUID, bitmap: Bitmap, rectParams: RectParams): VisualEffectDrawable =
        BitmapObjectDrawable(uuid, TYPE_CAPTIONS, bitmap, rectParams)

    /**
     * A GIF sticker (type 2): the GIF file at [uri] played in a loop in [rectParams].
     */
    fun createGifEffect(uuid: UUID, uri: Uri, rectParams: RectParams): VisualEffectDrawable =
        GifObjectDrawable(uuid, uri, rectParams)

    /**
     * A blur (type 6) of the video under [maskBitmap] placed in [rectParams], averaged over
     * [squareSize] pixel squares.
     */
    fun createBlurEffect(uuid: UUID, maskBitmap: Bitmap, rectParams: RectParams, squareSize: Int): VisualEffectDrawable =
        BlurObjectDrawable(uuid, maskBitmap, rectParams, squareSize)

    /**
     * The resource identifier of the effect class with this simple name, null when unknown.
     */
    fun getResIdByEffectClass(simpleName: String): String? =
        allEffects.firstOrNull { it.second.clazz.simpleName == simpleName }?.second?.resourceIdentifier

    /**
     * The FX effects the licence allows, narrowed to [enabledEffectIds] unless it is null.
     */
    fun takeAvailableFxEffects(context: Context, enabledEffectIds: List<Long>? = null): List<VideoEffectProvider<EffectDrawable>> =
        fxEffects.filter { (id, _) -> enabledEffectIds == null || id in enabledEffectIds }
            .available { DrawableEffectProvider(context, "fx_effect_", it) }

    /**
     * Takes no id filter: every speed effect that the licence allows is returned.
     */
    fun takeAvailableSpeedEffects(context: Context): List<VideoEffectProvider<EffectDrawable>> =
        speedEffects.available { DrawableEffectProvider(context, "speed_effect_", it) }

    /**
     * Equalizer entries are typed as EqualizerEffect, so they get their own provider list and
     * never mix with the drawable effects.
     */
    fun takeAvailableEqualizerEffects(context: Context): List<VideoEffectProvider<EqualizerEffect>> =
        equalizerEffects.available { EqualizerEffectProvider(context, it) }

    /**
     * Every transition: they need no licence.
     */
    fun takeAvailableTransitionEffects(context: Context): List<TransitionEffectProvider<EffectDrawable>> =
        transitionEffects.map { (_, effect) -> TransitionProvider(context, effect) }

    /**
     * The licence is asked about each id every time this runs, so the result follows the licence
     * at call time. For example, fxEffects narrowed to [101, 103] with a licence that allows only
     * 101 gives one provider, for grayscale.
     */
    private fun <E, P> List<Pair<Long, VideoEffect<out E>>>.available(make: (VideoEffect<out E>) -> P): List<P> =
        filter { (id, _) -> FenriroLicenseManager.supportsPostProcessingEffect(id) }.map { make(it.second) }

    /**
     * Resources named `<prefix><id>` and `ic_<prefix><id>` give the name and icon; without them
     * the generic name and icon are used.
     */
    private class DrawableEffectProvider(
        context: Context,
        prefix: String,
        private val effect: VideoEffect<out EffectDrawable>
    ) : VideoEffectProvider<EffectDrawable> {
        /**
         * The cast cannot be checked at runtime because of type erasure; the list types already
         * limit each class to an EffectDrawable subtype.
         */
        @Suppress("UNCHECKED_CAST")
        override val clazz = effect.clazz as Class<EffectDrawable>
        override val nameRes = context.getResourceByName(prefix + effect.resourceIdentifier, "string") ?: R.string.editor_effect_empty_name
        override val iconRes = context.getResourceByName("ic_" + prefix + effect.resourceIdentifier, "drawable") ?: R.drawable.ic_effect
        override val colorRes = R.color.transparent
        /**
         * This id is the resource identifier string, not the numeric catalogue id.
         */
        override val id = effect.resourceIdentifier
        /**
         * Each call builds a new instance through the no-argument constructor, so each FX and
         * speed class needs one; without it, provide throws instead of returning.
         */
        override fun provide() = effect.clazz.getDeclaredConstructor().newInstance() as EffectDrawable
    }

    /**
     * Transitions are made half a second long: the trimmer places each 250 ms either side of a
     * boundary between clips.
     */
    private class TransitionProvider(
        context: Context,
        private val effect: VideoEffect<out EffectDrawable>
    ) : TransitionEffectProvider<EffectDrawable> {
        /**
         * clazz keeps the list's own type, so this class needs no unchecked cast.
         */
        override val clazz = effect.clazz
        /**
         * id is declared above titleRes, iconRes and thumbRes because property initialisers run in
         * order; if it were moved below them, they would read it before it is set.
         */
        override val id = effect.resourceIdentifier
        /**
         * Transitions build fixed resource names from their id, transition_effect_<id>,
         * ic_transition_<id> and ic_transition_thumb_<id>, instead of taking a prefix from the
         * caller.
         */
        override val titleRes = context.getResourceByName("transition_effect_" + id, "string") ?: R.string.editor_effect_empty_name
        override val iconRes = context.getResourceByName("ic_transition_" + id, "drawable") ?: R.drawable.ic_effect
        override val thumbRes = context.getResourceByName("ic_transition_thumb_" + id, "drawable") ?: R.drawable.ic_effect
        /**
         * Each call returns a new transition instance built with the 0.5 argument.
         */
        override fun provide() = effect.clazz.getConstructor(Float::class.java).newInstance(0.5f) as EffectDrawable
    }
}
