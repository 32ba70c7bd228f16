package com.brarevan.swords;

public final class R {
    private R() {}

    public static final class string {
        private string() {}

        public static int ime_name = 0x7f0f003b;
        public static int ime_subtype_label = 0x7f0f003c;
        public static int app_name = 0x7f0f001c;
    }

    public static final class color {
        private color() {}

        public static int black = 0x7f050021;
        public static int white = 0x7f05006c;

        // Material Design colors
        public static int purple_200 = 0x7f050057;
        public static int purple_500 = 0x7f050058;
        public static int purple_700 = 0x7f050059;
        public static int teal_200 = 0x7f050066;
        public static int teal_700 = 0x7f050067;
    }

    public static final class drawable {
        private drawable() {}

        // Buding theme
        public static int buding_enter = 0x7f070059;
        public static int buding_light = 0x7f07005a;
        public static int buding_shift = 0x7f07005b;
        public static int buding_shift_light = 0x7f07005c;
        public static int buding_space_light = 0x7f07005d;
        public static int buding_space_s_light = 0x7f07005e;
        public static int buding_zimu_light = 0x7f07005f;

        // CozyBuddies theme
        public static int cozy_buddies_bear = 0x7f070074;
        public static int cozy_buddies_bunny = 0x7f070075;
        public static int cozy_buddies_cat = 0x7f070076;
        public static int cozy_buddies_enter = 0x7f070077;
        public static int cozy_buddies_happy = 0x7f070078;
        public static int cozy_buddies_heart = 0x7f070079;
        public static int cozy_buddies_icecream = 0x7f07007a;
        public static int cozy_buddies_robot = 0x7f07007b;
        public static int cozy_buddies_space = 0x7f07007c;

        // Keyboard setup guide
        public static int keyboard_setup_guide_cn_1 = 0x7f07008b;
        public static int keyboard_setup_guide_cn_2 = 0x7f07008c;
        public static int keyboard_setup_guide_cn_3 = 0x7f07008d;

        // Splash screen icon
        public static int splash_icon = 0x7f0700bf;
        // Splash screen background
        public static int splash_screen = 0x7f0700c0;

        // PixelChick theme
        public static int pixel_chick_delete_chick = 0x7f07009c;
        public static int pixel_chick_delete_icon = 0x7f07009d;
        public static int pixel_chick_emoji_chick = 0x7f07009e;
        public static int pixel_chick_enter_label = 0x7f07009f;
        public static int pixel_chick_h_friends = 0x7f0700a0;
        public static int pixel_chick_i_painter = 0x7f0700a1;
        public static int pixel_chick_return_car = 0x7f0700a2;
        public static int pixel_chick_shift_chick = 0x7f0700a3;
        public static int pixel_chick_shift_icon = 0x7f0700a4;
        public static int pixel_chick_space_face = 0x7f0700a5;
        public static int pixel_chick_w_camp = 0x7f0700a6;

        // PlayfulDoodle theme
        public static int playful_delete_eraser = 0x7f0700a7;
        public static int playful_emoji_cup = 0x7f0700a8;
        public static int playful_h_acorn = 0x7f0700a9;
        public static int playful_i_popsicle = 0x7f0700aa;
        public static int playful_return_rainbow = 0x7f0700b9;
        public static int playful_shift_keyboard = 0x7f0700ba;
        public static int playful_space_pencil = 0x7f0700bb;
        public static int playful_w_stationery = 0x7f0700bc;

        // PlayfulMonster theme
        public static int playful_monster_delete = 0x7f0700ab;
        public static int playful_monster_delete_icon = 0x7f0700ac;
        public static int playful_monster_emoji = 0x7f0700ad;
        public static int playful_monster_h = 0x7f0700ae;
        public static int playful_monster_i = 0x7f0700af;
        public static int playful_monster_mode = 0x7f0700b0;
        public static int playful_monster_pinyin = 0x7f0700b1;
        public static int playful_monster_shift = 0x7f0700b2;
        public static int playful_monster_shift_icon = 0x7f0700b3;
        public static int playful_monster_space_center = 0x7f0700b4;
        public static int playful_monster_space_left = 0x7f0700b5;
        public static int playful_monster_space_midleft = 0x7f0700b6;
        public static int playful_monster_space_right = 0x7f0700b7;
        public static int playful_monster_w = 0x7f0700b8;

        // Copy icon
        public static int copy_icon = 0x7f070073;

        // Sent icon
        public static int sent = 0x7f0700bd;

        // Icon assets
        public static int sp = 0x7f0700be;
        public static int sure = 0x7f0700c1;
        public static int xiaoguai_enter = 0x7f0700e1;

        // Avatars
        public static int avatar_female = 0x7f07004f;
        public static int avatar_male = 0x7f070050;

        // Onboarding
        public static int onboarding_privacy = 0x7f07009b;

        // Theme previews
        public static int theme_preview_cozybuddies_ninekey_dark = 0x7f0700c3;
        public static int theme_preview_cozybuddies_ninekey_light = 0x7f0700c4;
        public static int theme_preview_cozybuddies_qwerty_dark = 0x7f0700c5;
        public static int theme_preview_cozybuddies_qwerty_light = 0x7f0700c6;
        public static int theme_preview_custardpudding_ninekey_dark = 0x7f0700c7;
        public static int theme_preview_custardpudding_ninekey_light = 0x7f0700c8;
        public static int theme_preview_custardpudding_qwerty_dark = 0x7f0700c9;
        public static int theme_preview_custardpudding_qwerty_light = 0x7f0700ca;
        public static int theme_preview_olivecream_ninekey_dark = 0x7f0700cb;
        public static int theme_preview_olivecream_ninekey_light = 0x7f0700cc;
        public static int theme_preview_olivecream_qwerty_dark = 0x7f0700cd;
        public static int theme_preview_olivecream_qwerty_light = 0x7f0700ce;
        public static int theme_preview_pixelchick_ninekey_dark = 0x7f0700cf;
        public static int theme_preview_pixelchick_ninekey_light = 0x7f0700d0;
        public static int theme_preview_pixelchick_qwerty_dark = 0x7f0700d1;
        public static int theme_preview_pixelchick_qwerty_light = 0x7f0700d2;
        public static int theme_preview_playfuldoodle_ninekey_dark = 0x7f0700d3;
        public static int theme_preview_playfuldoodle_ninekey_light = 0x7f0700d4;
        public static int theme_preview_playfuldoodle_qwerty_dark = 0x7f0700d5;
        public static int theme_preview_playfuldoodle_qwerty_light = 0x7f0700d6;
        public static int theme_preview_playfulmonster_ninekey_dark = 0x7f0700d7;
        public static int theme_preview_playfulmonster_ninekey_light = 0x7f0700d8;
        public static int theme_preview_playfulmonster_qwerty_dark = 0x7f0700d9;
        public static int theme_preview_playfulmonster_qwerty_light = 0x7f0700da;
        public static int theme_preview_rainbow_ninekey_dark = 0x7f0700db;
        public static int theme_preview_rainbow_ninekey_light = 0x7f0700dc;
        public static int theme_preview_rainbow_qwerty_dark = 0x7f0700dd;
        public static int theme_preview_rainbow_qwerty_light = 0x7f0700de;

        // Adaptive icon
        public static int ic_launcher_adaptive_backdrop = 0x7f070088;
        public static int ic_launcher_adaptive_background = 0x7f070089;

        // UI icons
        public static int ic_arrow_back = 0x7f07007f;
        public static int ic_arrow_upward = 0x7f070080;
        public static int ic_check_circle = 0x7f070087;
        public static int ic_radio_button_unchecked = 0x7f07008a;
    }

    public static final class raw {
        private raw() {}

        // Key sound themes
        public static int key_sound_crisp = 0x7f0e0000;
        public static int key_sound_round = 0x7f0e0001;
        public static int key_sound_soft = 0x7f0e0002;
    }

    public static final class xml {
        private xml() {}

        public static int backup_rules = 0x7f120000;
        public static int data_extraction_rules = 0x7f120001;
        public static int method = 0x7f120002;
    }

    public static final class style {
        private style() {}

        /** Base theme for the app. */
        public static int Theme_Swords = 0x7f10010f;
        /** Theme for the splash screen window. */
        public static int Theme_Swords_Starting = 0x7f100110;
    }

    public static final class font {
        private font() {}

        public static int nunito_black = 0x7f080001;
        public static int nunito_variable = 0x7f080002;
        public static int asap_condensed_medium = 0x7f080000;
    }

    // Launcher icons
    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 0x7f0d0000;
        public static int ic_launcher_round = 0x7f0d0001;
    }
}
