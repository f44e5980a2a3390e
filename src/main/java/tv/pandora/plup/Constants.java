package tv.pandora.plup;

/**
 * The settings of PlupConfig under the name FeedWriteActivity uses; holds nothing of its own.
 */
public class Constants extends PlupConfig {
}
