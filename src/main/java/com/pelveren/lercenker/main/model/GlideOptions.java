/*
 * Extends Glide's RequestOptions so that chained calls keep the GlideOptions type. Each override
 * calls the RequestOptions method and casts the result, which holds because the base methods
 * return the instance they run on, or a GlideOptions clone of it. The static factories either
 * build a fresh instance with one option set, or, for six fixed transformations and animation
 * settings, return a shared instance that is built once and marked with autoClone.
 */
package com.pelveren.lercenker.main.model;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import androidx.annotation.CheckResult;
import androidx.annotation.DrawableRes;
import androidx.annotation.FloatRange;
import androidx.annotation.IntRange;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy;
import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.Option;
import com.bumptech.glide.Priority;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.BaseRequestOptions;

/**
 * Request options whose chained calls all return this subclass.
 */
public final class GlideOptions extends RequestOptions implements Cloneable {
  /**
   * Each cache field stays null until its factory first runs, then holds that one shared
   * auto-cloned instance.
   */
  private static GlideOptions fitCenterTransform0;
  private static GlideOptions centerInsideTransform1;
  private static GlideOptions centerCropTransform2;
  private static GlideOptions circleCropTransform3;
  private static GlideOptions noTransformation4;
  private static GlideOptions noAnimation5;

  @CheckResult
  @NonNull
  public static GlideOptions encodeFormatOf(@NonNull Bitmap.CompressFormat format) {
    // Factories like this one return a new instance per call, so the caller may keep changing it
    // without affecting anyone else.
    return new GlideOptions().encodeFormat(format);
  }

  @CheckResult
  @NonNull
  public static GlideOptions encodeQualityOf(
      @IntRange(from = 0, to = 100) int quality) {
    // Quality is a compression setting, annotated to the range 0 to 100.
    return new GlideOptions().encodeQuality(quality);
  }

  @CheckResult
  @NonNull
  public static GlideOptions overrideOf(int size) {
    // A single size is used for both width and height, so overrideOf(100) equals overrideOf(100,
    // 100).
    return new GlideOptions().override(size);
  }

  @CheckResult
  @NonNull
  public static GlideOptions overrideOf(int width, int height) {
    return new GlideOptions().override(width, height);
  }

  @CheckResult
  @NonNull
  public static GlideOptions centerCropTransform() {
    if (centerCropTransform2 == null) {
      centerCropTransform2 =
          new GlideOptions().centerCrop()
          .autoClone();
    }
    return centerCropTransform2;
  }

  @CheckResult
  @NonNull
  public static GlideOptions centerInsideTransform() {
    if (centerInsideTransform1 == null) {
      centerInsideTransform1 =
          new GlideOptions().centerInside()
          .autoClone();
    }
    return centerInsideTransform1;
  }

  @CheckResult
  @NonNull
  public static GlideOptions circleCropTransform() {
    if (circleCropTransform3 == null) {
      circleCropTransform3 =
          new GlideOptions().circleCrop()
          .autoClone();
    }
    return circleCropTransform3;
  }

  @CheckResult
  @NonNull
  public static GlideOptions bitmapTransform(@NonNull Transformation<Bitmap> transformation) {
    // Sets a single Bitmap transformation on a new instance, unlike the cached factories, which
    // share one instance.
    return new GlideOptions().transform(transformation);
  }

  @CheckResult
  @NonNull
  public static GlideOptions fitCenterTransform() {
    if (fitCenterTransform0 == null) {
      fitCenterTransform0 =
          new GlideOptions().fitCenter()
          .autoClone();
    }
    return fitCenterTransform0;
  }

  @CheckResult
  @NonNull
  public static GlideOptions frameOf(@IntRange(from = 0) long frameTimeMicros) {
    // The time is in microseconds and picks which video frame is decoded; for example, 2,000,000
    // means the frame at two seconds.
    return new GlideOptions().frame(frameTimeMicros);
  }

  @CheckResult
  @NonNull
  public static GlideOptions noAnimation() {
    if (noAnimation5 == null) {
      noAnimation5 =
          new GlideOptions().dontAnimate()
          .autoClone();
    }
    return noAnimation5;
  }

  @CheckResult
  @NonNull
  public static GlideOptions decodeTypeOf(@NonNull Class<?> resourceClass) {
    return new GlideOptions().decode(resourceClass);
  }

  @CheckResult
  @NonNull
  public static GlideOptions timeoutOf(@IntRange(from = 0) int timeout) {
    // The timeout is given in milliseconds and must not be negative.
    return new GlideOptions().timeout(timeout);
  }

  @CheckResult
  @NonNull
  public static GlideOptions errorOf(@DrawableRes int errorId) {
    return new GlideOptions().error(errorId);
  }

  @CheckResult
  @NonNull
  public static GlideOptions errorOf(@Nullable Drawable errorDrawable) {
    return new GlideOptions().error(errorDrawable);
  }

  @CheckResult
  @NonNull
  public static GlideOptions placeholderOf(@DrawableRes int placeholderId) {
    return new GlideOptions().placeholder(placeholderId);
  }

  @CheckResult
  @NonNull
  public static GlideOptions placeholderOf(@Nullable Drawable placeholderDrawable) {
    return new GlideOptions().placeholder(placeholderDrawable);
  }

  @CheckResult
  @NonNull
  public static GlideOptions priorityOf(@NonNull Priority priority) {
    return new GlideOptions().priority(priority);
  }

  @CheckResult
  @NonNull
  public static GlideOptions signatureOf(@NonNull Key signature) {
    return new GlideOptions().signature(signature);
  }

  @CheckResult
  @NonNull
  public static GlideOptions sizeMultiplierOf(@FloatRange(from = 0.0, to = 1.0) float value) {
    // Scales the target size; 0.5 on a 200×100 target loads about 100×50.
    return new GlideOptions().sizeMultiplier(value);
  }

  @CheckResult
  @NonNull
  public static GlideOptions diskCacheStrategyOf(@NonNull DiskCacheStrategy strategy) {
    return new GlideOptions().diskCacheStrategy(strategy);
  }

  @CheckResult
  @NonNull
  public static GlideOptions downsampleOf(@NonNull DownsampleStrategy strategy) {
    return new GlideOptions().downsample(strategy);
  }

  @CheckResult
  @NonNull
  public static GlideOptions formatOf(@NonNull DecodeFormat format) {
    return new GlideOptions().format(format);
  }

  @CheckResult
  @NonNull
  public static GlideOptions skipMemoryCacheOf(boolean skipMemoryCache) {
    return new GlideOptions().skipMemoryCache(skipMemoryCache);
  }

  @SuppressWarnings("unchecked")
  @CheckResult
  @NonNull
  public static GlideOptions noTransformation() {
    if (noTransformation4 == null) {
      // dontTransform clears all transformations, so the resource is shown as decoded.
      noTransformation4 =
          new GlideOptions().dontTransform()
          .autoClone();
    }
    return noTransformation4;
  }

  @CheckResult
  @NonNull
  public static <T> GlideOptions option(@NonNull Option<T> option, @NonNull T value) {
    // Sets one arbitrary typed Option on a new instance; the value type must match the option's
    // type parameter.
    return new GlideOptions().set(option, value);
  }

  @SuppressWarnings("unchecked")
  @Override
  @NonNull
  public GlideOptions autoClone() {
    // The cast keeps the subclass type on an instance that copies itself when changed.
    return (GlideOptions) super.autoClone();
  }

  @CheckResult
  @Override
  @NonNull
  public GlideOptions apply(@NonNull BaseRequestOptions<?> other) {
    // Merges the other options into this one; values set in other win over the same settings here.
    return (GlideOptions) super.apply(other);
  }

  @Override
  @NonNull
  public GlideOptions lock() {
    // Once locked, further changes throw unless autoClone is also set, in which case they act on a
    // copy.
    return (GlideOptions) super.lock();
  }

  @CheckResult
  @Override
  public GlideOptions clone() {
    // Returns an unlocked copy, so it can be changed even when this instance is locked.
    return (GlideOptions) super.clone();
  }

  @CheckResult
  @Override
  @NonNull
  public GlideOptions centerCrop() {
    // The plain transform applies to every resource type and fails for types it cannot handle.
    return (GlideOptions) super.centerCrop();
  }

  @CheckResult
  @Override
  @NonNull
  public GlideOptions optionalCenterCrop() {
    // Optional variants are skipped for resource types without a matching transformation instead
    // of failing.
    return (GlideOptions) super.optionalCenterCrop();
  }

  @CheckResult
  @Override
  @NonNull
  public GlideOptions centerInside() {
    return (GlideOptions) super.centerInside();
  }

  @CheckResult
  @Override
  @NonNull
  public GlideOptions optionalCenterInside() {
    return (GlideOptions) super.optionalCenterInside();
  }

  @CheckResult
  @Override
  @NonNull
  public GlideOptions fitCenter() {
    return (GlideOptions) super.fitCenter();
  }

  @CheckResult
  @Override
  @NonNull
  public GlideOptions optionalFitCenter() {
    return (GlideOptions) super.optionalFitCenter();
  }

  @CheckResult
  @Override
  @NonNull
  public GlideOptions circleCrop() {
    return (GlideOptions) super.circleCrop();
  }

  @CheckResult
  @Override
  @NonNull
  public GlideOptions optionalCircleCrop() {
    return (GlideOptions) super.optionalCircleCrop();
  }

  @CheckResult
  @Override
  @NonNull
  public GlideOptions downsample(@NonNull DownsampleStrategy strategy) {
    return (GlideOptions) super.downsample(strategy);
  }

  @CheckResult
  @Override
  @NonNull
  public GlideOptions format(@NonNull DecodeFormat format) {
    return (GlideOptions) super.format(format);
  }

  @CheckResult
  @Override
  @NonNull
  public GlideOptions disallowHardwareConfig() {
    // Keeps decoded bitmaps out of hardware memory, so their pixels stay readable by software.
    return (GlideOptions) super.disallowHardwareConfig();
  }

  @CheckResult
  @Override
  @NonNull
  public GlideOptions fallback(@DrawableRes int resourceId) {
    // The fallback is shown when the requested model is null, not when loading fails.
    return (GlideOptions) super.fallback(resourceId);
  }

  @CheckResult
  @Override
  @NonNull
  public GlideOptions fallback(@Nullable Drawable drawable) {
    return (GlideOptions) super.fallback(drawable);
  }

  @CheckResult
  @Override
  @NonNull
  public GlideOptions theme(@Nullable Resources.Theme theme) {
    // The theme is used to resolve drawable resources given by id.
    return (GlideOptions) super.theme(theme);
  }

  @CheckResult
  @Override
  @NonNull
  public GlideOptions frame(@IntRange(from = 0) long frameTimeMicros) {
    return (GlideOptions) super.frame(frameTimeMicros);
  }

  @CheckResult
  @Override
  @NonNull
  public GlideOptions decode(@NonNull Class<?> resourceClass) {
    return (GlideOptions) super.decode(resourceClass);
  }

  @CheckResult
  @Override
  @NonNull
  public GlideOptions encodeQuality(@IntRange(from = 0, to = 100) int quality) {
    return (GlideOptions) super.encodeQuality(quality);
  }

  @CheckResult
  @Override
  @NonNull
  public GlideOptions encodeFormat(@NonNull Bitmap.CompressFormat format) {
    return (GlideOptions) super.encodeFormat(format);
  }

  @CheckResult
  @Override
  @NonNull
  public GlideOptions diskCacheStrategy(@NonNull DiskCacheStrategy diskCacheStrategy) {
    // Controls which data and resources are written to and read from the disk cache.
    return (GlideOptions) super.diskCacheStrategy(diskCacheStrategy);
  }

  @CheckResult
  @Override
  @NonNull
  public GlideOptions priority(@NonNull Priority priority) {
    return (GlideOptions) super.priority(priority);
  }

  @CheckResult
  @Override
  @NonNull
  public GlideOptions placeholder(@Nullable Drawable drawable) {
    return (GlideOptions) super.placeholder(drawable);
  }

  @CheckResult
  @Override
  @NonNull
  public GlideOptions placeholder(@DrawableRes int resourceId) {
    return (GlideOptions) super.placeholder(resourceId);
  }

  @CheckResult
  @Override
  @NonNull
  public GlideOptions error(@Nullable Drawable drawable) {
    return (GlideOptions) super.error(drawable);
  }

  @CheckResult
  @Override
  @NonNull
  public GlideOptions error(@DrawableRes int resourceId) {
    return (GlideOptions) super.error(resourceId);
  }

  @CheckResult
  @Override
  @NonNull
  public GlideOptions skipMemoryCache(boolean skipMemoryCache) {
    // When true, the memory cache is neither read nor written for this request.
    return (GlideOptions) super.skipMemoryCache(skipMemoryCache);
  }

  @CheckResult
  @Override
  @NonNull
  public GlideOptions override(int width, int height) {
    return (GlideOptions) super.override(width, height);
  }

  @CheckResult
  @Override
  @NonNull
  public GlideOptions override(int size) {
    return (GlideOptions) super.override(size);
  }

  @CheckResult
  @Override
  @NonNull
  public <Y> GlideOptions set(@NonNull Option<Y> option, @NonNull Y y) {
    return (GlideOptions) super.set(option, y);
  }

  @CheckResult
  @Override
  @NonNull
  public GlideOptions signature(@NonNull Key key) {
    // The signature becomes part of the cache key; a new key forces fresh loads rather than cached
    // entries.
    return (GlideOptions) super.signature(key);
  }

  @CheckResult
  @Override
  @NonNull
  public GlideOptions timeout(@IntRange(from = 0) int value) {
    // Same millisecond timeout as timeoutOf, applied to this instance.
    return (GlideOptions) super.timeout(value);
  }

  @CheckResult
  @Override
  @NonNull
  public GlideOptions optionalTransform(@NonNull Transformation<Bitmap> transformation) {
    return (GlideOptions) super.optionalTransform(transformation);
  }

  @CheckResult
  @Override
  @NonNull
  public GlideOptions sizeMultiplier(@FloatRange(from = 0.0, to = 1.0) float value) {
    return (GlideOptions) super.sizeMultiplier(value);
  }

  @CheckResult
  @Override
  @NonNull
  public <Y> GlideOptions optionalTransform(@NonNull Class<Y> resourceClass,
      @NonNull Transformation<Y> transformation) {
    // Registers the transformation for one resource class only; other classes are left alone.
    return (GlideOptions) super.optionalTransform(resourceClass, transformation);
  }

  @CheckResult
  @Override
  @NonNull
  public GlideOptions transform(@NonNull Transformation<Bitmap> transformation) {
    return (GlideOptions) super.transform(transformation);
  }

  @CheckResult
  @Override
  @NonNull
  public <Y> GlideOptions transform(@NonNull Class<Y> resourceClass,
      @NonNull Transformation<Y> transformation) {
    return (GlideOptions) super.transform(resourceClass, transformation);
  }

  @SafeVarargs
  @CheckResult
  @Override
  @NonNull
  public final GlideOptions transform(@NonNull Transformation<Bitmap>... transformations) {
    return (GlideOptions) super.transform(transformations);
  }

  @CheckResult
  @Override
  @Deprecated
  @SafeVarargs
  @NonNull
  public final GlideOptions transforms(@NonNull Transformation<Bitmap>... transformations) {
    // The deprecated varargs form still goes through the base class and is cast like the rest.
    return (GlideOptions) super.transforms(transformations);
  }

  @CheckResult
  @Override
  @NonNull
  public GlideOptions onlyRetrieveFromCache(boolean flag) {
    // When true, a resource missing from the caches makes the load fail instead of fetching from
    // the source.
    return (GlideOptions) super.onlyRetrieveFromCache(flag);
  }

  @CheckResult
  @Override
  @NonNull
  public GlideOptions dontAnimate() {
    return (GlideOptions) super.dontAnimate();
  }

  @CheckResult
  @Override
  @NonNull
  public GlideOptions dontTransform() {
    return (GlideOptions) super.dontTransform();
  }

  @CheckResult
  @Override
  @NonNull
  public GlideOptions useUnlimitedSourceGeneratorsPool(boolean flag) {
    // Chooses the unbounded thread pool for source loads, bypassing the single-thread executor set
    // up in GlideModule.
    return (GlideOptions) super.useUnlimitedSourceGeneratorsPool(flag);
  }

  @CheckResult
  @Override
  @NonNull
  public GlideOptions useAnimationPool(boolean flag) {
    // Chooses the animation pool for decoding frames of animated resources.
    return (GlideOptions) super.useAnimationPool(flag);
  }
}
