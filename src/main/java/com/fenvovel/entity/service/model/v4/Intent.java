package com.fenvovel.entity.service.model.v4;

/**
 * Search and word-suggestion intents. isVoice tells the voice intents apart.
 */
public enum Intent {
    text, address, place, around, street, admin, intersection, recommendation, lower_level_admin, voice_adjacent_cities, voice_city_by_street, voice_door_number_range, voice_intersection_point, voice_street_address_point;

    public static boolean isVoice(Intent intent) {
        return intent != null && intent.name().startsWith("voice_");
    }
}
