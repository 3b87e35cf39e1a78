package com.callaza.soundstage.core;

import com.sedmelluq.discord.lavaplayer.player.AudioPlayerManager;
import com.sedmelluq.discord.lavaplayer.source.bandcamp.BandcampAudioSourceManager;
import com.sedmelluq.discord.lavaplayer.track.AudioItem;
import com.sedmelluq.discord.lavaplayer.track.AudioReference;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Locale;

/**
 * lavaplayer's Bandcamp source, held to links whose host really is Bandcamp. lavaplayer matches a
 * link with a pattern whose subdomain part accepts any run of characters but a dot, so
 * {@code https://elsewhere#.bandcamp.com/track/x} would pass it and be fetched from
 * {@code elsewhere}; here the host is read the way the HTTP client reads it first.
 */
public class BandcampHostSource extends BandcampAudioSourceManager {

    /** Searches ({@code bcsearch:}) are not links and pass straight to lavaplayer. */
    private static final String SEARCH_PREFIX = "bcsearch:";

    @Override
    public AudioItem loadItem(AudioPlayerManager manager, AudioReference reference) {
        String identifier = reference.identifier;
        if (identifier == null) return null;
        if (!identifier.startsWith(SEARCH_PREFIX) && !onBandcamp(identifier)) return null;
        return super.loadItem(manager, reference);
    }

    /** An http(s) link without user info or fragment whose host is bandcamp.com or below it. */
    private static boolean onBandcamp(String url) {
        URI uri;
        try {
            uri = new URI(url);
        } catch (URISyntaxException e) {
            return false;
        }
        String scheme = uri.getScheme();
        String host = uri.getHost();
        if (scheme == null || host == null || uri.getRawUserInfo() != null || uri.getRawFragment() != null) return false;
        scheme = scheme.toLowerCase(Locale.ROOT);
        host = host.toLowerCase(Locale.ROOT);
        return (scheme.equals("http") || scheme.equals("https"))
                && (host.equals("bandcamp.com") || host.endsWith(".bandcamp.com"));
    }
}
