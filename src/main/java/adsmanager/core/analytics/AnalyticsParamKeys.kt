/*
 * Declares, as compile-time constants on one stateless singleton, the string keys under which
 * analytics event parameters are recorded, so every caller spells a key the same way. Code that
 * builds an event uses a constant from here instead of a literal, and the constant's string is
 * what consumers of the event receive. Most entries are snake_case keys. A few hold parameter
 * values rather than keys, and a few keys break the snake_case pattern or differ from their
 * constant names. There is no state to share and no call order to keep.
 */
package adsmanager.core.analytics

/**
 * Each member is a const val, so its string is inlined into every use at compile time. Renaming a
 * Kotlin identifier changes nothing that is emitted. Editing a string changes the key itself, so
 * events recorded before and after the edit no longer line up under one name.
 */
object AnalyticsParamKeys {
    // Core/common
    const val REVENUE = "revenue"
    /**
     * Most keys here are the constant name in lower case, as this one is. Exceptions further down
     * are pointed out where they occur, so that searches over recorded events use the emitted text
     * and not the constant name.
     */
    const val CURRENCY = "currency"
    const val OPPORTUNITY_ID = "opportunity_id"
    const val TIMESTAMP = "timestamp"

    // Network/mediation/load
    const val MAX_WATERFALL_LATENCY_MS = "max_waterfall_latency_ms"
    /**
     * LOAD_TRIGGER and REQ_LOAD_TRIGGER are different strings, "load_trigger" and
     * "req_load_trigger". An event can carry both without them colliding.
     */
    const val LOAD_TRIGGER = "load_trigger"
    const val BACKOFF_DELAY_MS = "backoff_delay_ms"
    /**
     * Counts are spelled inconsistently: these use an n_ prefix, while RETRY_COUNT,
     * CACHE_RETRY_COUNT, FLOOR_RETRY_COUNT and REQ_RETRY_COUNT use a suffix. Each is its own key,
     * so match the exact string.
     */
    const val N_FAILS = "n_fails"
    const val N_REQUESTS = "n_requests"
    const val UNIT_ATTEMPT_SEQ = "unit_attempt_seq"

    // SDK and provider identity
    const val MEDIATION = "mediation"
    const val AD_NETWORK = "ad_network"
    const val PROVIDER = "provider"
    const val SUB_NETWORK_NAME = "sub_network_name"
    const val CONNECTOR = "connector"
    const val PLATFORM = "platform"
    /**
     * The string is camelCase "isRTB", unlike the snake_case keys around it. A search for is_rtb
     * finds nothing.
     */
    const val IS_RTB = "isRTB"

    // Error/result descriptors
    const val ERROR_CODE = "error_code"
    const val ERROR_DESCRIPTION = "error_description"
    const val ERROR_DICT = "error_dict"
    const val ERROR_SOURCE = "error_source"
    const val SUCCESS = "success"
    const val RETRY_COUNT = "retry_count"
    const val DECISION = "decision"
    const val DECISION_REASON = "decision_reason"
    const val BYPASS_TRIGGER = "bypass_trigger"

    // User/device/internet/ads
    const val DEVICE_TYPE = "device_type"
    const val USER_CONSENT = "user_consent"
    const val IS_SKIP = "is_skip"
    const val INTERNET_ONLY = "internet_only"
    const val WILD_ADS_SDK_VERSION = "wild_ads_sdk_version"
    /**
     * The emitted string is "sdkVersion". It is camelCase and has no mediation prefix, so it
     * shares little with the constant name MEDIATION_SDK_VERSION.
     */
    const val MEDIATION_SDK_VERSION = "sdkVersion"
    const val TYPE = "type"
    const val DO_NOT_SELL = "do_not_sell"
    const val WEBVIEW_VERSION = "webview_version"

    // Placement/ad unit
    const val PLACEMENT = "placement"
    /**
     * AD_UNIT emits "provider_placement_id", which shares no word with its name. MAX_AD_UNIT_ID
     * below is a separate key.
     */
    const val AD_UNIT = "provider_placement_id"

    /**
     * The max_ prefixed keys from here on are distinct strings from their unprefixed counterparts,
     * for example "max_placement" versus "placement". Both forms can appear in one event.
     */
    const val MAX_AD_UNIT_ID = "max_ad_unit_id"

    const val MAX_WATERFALL_NAME = "max_waterfall_name"

    const val MAX_WATERFALL_TEST_NAME = "max_waterfall_test_name"

    const val MAX_PLACEMENT = "max_placement"

    const val MAX_FORMAT = "max_format"

    const val APS_BID_RESULT = "aps_bid_result"

    const val APS_BID_ERROR = "aps_bid_error"

    const val APS_BID_LATENCY_MS = "aps_bid_latency_ms"

    // Timing/latency
    const val LOAD_LATENCY_MS = "load_latency_ms"
    /**
     * Units are carried only in the key names (_ms, _mb, _seconds). The constants themselves
     * convert nothing, so a writer must supply values in the unit the name states.
     */
    const val TTL_MS = "ttl_ms"
    const val MILLISECONDS_SINCE_INITIALIZATION_START = "milliseconds_since_initialization_start"
    const val MILLISECONDS_SINCE_INITIALIZATION_SUCCESS = "milliseconds_since_initialization_success"
    const val MILLISECONDS_SINCE_VIEW_START = "milliseconds_since_view_start"
    const val MILLISECONDS_SINCE_CACHE_FIRST_START = "milliseconds_since_cache_first_start"
    const val MILLISECONDS_SINCE_CACHE_LAST_START = "milliseconds_since_cache_last_start"
    const val MILLISECONDS_SINCE_LAST_IMPRESSION_IN_APP = "milliseconds_since_last_impression_in_app"
    const val MILLISECONDS_SINCE_LAST_IMPRESSION_CONCURRENT = "milliseconds_since_last_impression_concurrent"
    const val MILLISECONDS_SINCE_LAST_BANNER_IMPRESSION = "milliseconds_since_last_banner_impression"
    const val MILLISECONDS_SINCE_SESSION_LAST_IMPRESSION = "milliseconds_since_session_last_impression"
    const val MILLISECONDS_SINCE_SESSION_LAST_VIDEO_IMPRESSION = "milliseconds_since_session_last_video_impression"
    const val MILLISECONDS_SINCE_OPPORTUNITY_START = "milliseconds_since_opportunity_start"
    /**
     * This key counts seconds, while the milliseconds_since_ keys above count milliseconds. A
     * three-second gap is 3 here but 3000 under MILLISECONDS_SINCE_LAST_BANNER_IMPRESSION.
     */
    const val SECONDS_SINCE_LAST_BANNER = "seconds_since_last_banner"
    const val CONFIG_FETCH_TRIGGER = "config_fetch_trigger"
    /**
     * FETCH_DURATION, unlike LOAD_LATENCY_MS, has no unit suffix. Its string alone does not tell a
     * reader the unit.
     */
    const val FETCH_DURATION = "fetch_duration"
    const val CONFIG_SIZE = "config_size"
    const val SHOW_WAIT_MAX_MS = "show_wait_max_ms"

    // Session view counts
    const val SESSION_INTERSTITIAL_VIEWS = "session_interstitial_views"
    const val SESSION_REWARDED_VIEWS = "session_rewarded_views"
    const val SESSION_VIDEO_VIEWS = "session_video_views"
    const val SESSION_BANNER_VIEWS = "session_banner_views"

    // Bid floor / strategy / impression selection
    const val FLOOR_SOURCE = "floor_source"
    /**
     * "legacy_decision" is a separate key from "decision", so an event can carry both values side
     * by side.
     */
    const val LEGACY_DECISION = "legacy_decision"
    const val IMPRESSION_TRIGGER = "impression_trigger"
    /**
     * By their names, these two are values placed under IMPRESSION_TRIGGER, not keys of their own.
     */
    const val IMPRESSION_TRIGGER_DISPLAY_FALLBACK = "display_fallback"
    /**
     * Its string "revenue" is identical to REVENUE's. A consumer can tell the trigger value from
     * the revenue key only by whether the text appears as a key or as a value.
     */
    const val IMPRESSION_TRIGGER_REVENUE = "revenue"

    // Cache / opportunity lifecycle
    const val START_MEDIATION = "start_mediation"

    // Swap / back-to-back
    const val BACK_TO_BACK_REVENUE = "back_to_back_revenue"
    /**
     * The back-to-back and swap sets mirror each other field for field (revenue, state, blocked
     * network, blocked term). Only the prefix differs, so both strategies' results fit in one
     * event.
     */
    const val BACK_TO_BACK_STATE = "back_to_back_state"
    const val BACK_TO_BACK_BLOCKED_NETWORK = "back_to_back_blocked_network"
    const val BACK_TO_BACK_BLOCKED_TERM = "back_to_back_blocked_term"
    const val SWAP_REVENUE = "swap_revenue"
    const val SWAP_STATE = "swap_state"
    const val SWAP_BLOCKED_NETWORK = "swap_blocked_network"
    const val SWAP_BLOCKED_TERM = "swap_blocked_term"

    const val AIRPLANE_MODE = "airplane_mode"

    const val ECPM = "ecpm"

    const val ECPM_BASE = "ecpm_base"

    const val ECPM_MULTIPLIER = "ecpm_multiplier"

    const val ADNET_MULTIPLIER = "adnet_multiplier"

    const val MAX_REVENUE = "max_revenue"

    const val MAX_REVENUE_PRECISION = "max_revenue_precision"

    const val FAILURE_REASON = "failure_reason"

    const val CACHE_ATTEMPT_ID = "cache_attempt_id"

    /**
     * cache_attempt_id and expired_cache_attempt_id are distinct. An event can name a current
     * attempt and an expired one together, and CACHE_CHAIN_ID adds a third identifier beside them.
     */
    const val EXPIRED_CACHE_ATTEMPT_ID = "expired_cache_attempt_id"

    const val CACHE_CHAIN_ID = "cache_chain_id"

    const val INTERRUPT_CAUSE = "interrupt_cause"

    const val CACHE_RETRY_COUNT = "cache_retry_count"

    /**
     * RUNTIME_ID and PREVIOUS_RUNTIME_ID, declared further down, are separate keys, so one event
     * can carry a current and a previous runtime_id together.
     */
    const val RUNTIME_ID = "runtime_id"

    const val REPLACED_EXPIRED_AD = "replaced_expired_ad"

    const val POPUP_ACTION = "popup_action"

    const val SHOW_BLOCKING_POPUP = "show_blocking_popup"

    const val ADS_CLEARED_COUNT = "ads_cleared_count"

    const val ADS_TO_BE_SHOWN = "ads_to_be_shown"

    const val IS_BYPASSING = "is_bypassing"

    const val INTERRUPT_SIGNAL = "interrupt_signal"

    const val BLOCKED_BY = "blocked_by"

    const val SHOULD_LOAD_NEW_AD = "should_load_new_ad"

    const val BITMAP_BYTES = "bitmap_bytes"

    const val CHUNK_INDEX = "chunk_index"

    const val TOTAL_AD_IMPRESSION_COUNT = "total_ad_impression_count"

    const val LAST_IMPRESSION_SELECTED_STRATEGY = "last_impression_selected_strategy"

    const val LAST_IMPRESSION_AD_TYPE = "last_impression_ad_type"

    const val DROP_REASON = "drop_reason"

    const val CONFIG_SOURCE = "config_source"
    const val CONFIG_VALUE = "config_value"
    const val SELECTED_STRATEGY = "selected_strategy"
    const val TOTAL_MEMORY_MB = "total_memory_mb"
    const val USED_MEMORY_MB = "used_memory_mb"
    const val FREE_MEMORY_MB = "free_memory_mb"
    const val MEMORY_THRESHOLD_MB = "memory_threshold_mb"
    const val PHASED_MODE = "phased_mode"
    const val CONSENT_CHANGED = "consent_changed"
    /**
     * These two are values for DROP_REASON rather than keys.
     */
    const val DROP_REASON_MISSING_AD_UNIT_ID = "missing_ad_unit_id"
    const val DROP_REASON_MISSING_NETWORK_NAME = "missing_network_name"

    // Connectivity parameter keys
    const val HAS_ACTIVE_NETWORK = "has_active_network"

    const val WIFI_ENABLED = "wifi_enabled"

    const val MOBILE_DATA_ENABLED = "mobile_data_enabled"

    const val VIEWABILITY_FLAGS = "viewability_flags"

    const val CACHE_STRATEGY = "cache_strategy"

    const val LAST_AD_IMPRESSION_COUNT = "last_ad_impression_count"

    // Memory and initialization parameter keys
    const val TOTAL_ROUNDED_MEMORY_MB = "total_rounded_memory_mb"

    const val NATIVE_HEAP_ALLOCATED_MB = "native_heap_allocated_mb"

    const val JAVA_HEAP_USED_MB = "java_heap_used_mb"

    const val JAVA_HEAP_MAX_MB = "java_heap_max_mb"

    /**
     * The constant name FIU and its emitted string share no spelling. Trace it in recorded events
     * by the string.
     */
    const val FIU = "first_install_id"

    /**
     * The constant names abbreviate to INIT, but the strings spell "initialization".
     * INIT_DURATION, MEDIATION_INIT_DURATION and NEFTA_INIT_DURATION stay separate keys.
     */
    const val MEDIATION_INIT_DURATION = "mediation_initialization_duration"

    const val INIT_DURATION = "initialization_duration"

    // APS parameter keys
    const val APS_STATE = "aps_state"

    const val APS_APP_KEY_PRESENT = "aps_app_key_present"

    const val APS_TEST_MODE = "aps_test_mode"

    const val APS_SLOTS_CONFIGURED = "aps_slots_configured"

    /**
     * "max_network_placement" joins MAX_PLACEMENT and PLACEMENT as a third placement key. All
     * three strings differ.
     */
    const val MAX_NETWORK_PLACEMENT = "max_network_placement"

    // Bid floor / bid ceiling parameter keys
    const val BID_FLOOR_ALGORITHM = "bid_floor_algorithm"

    const val BID_FLOOR_BASE_ECPM_CALCULATION = "bid_floor_base_ecpm_calculation"

    const val CREATIVE_MULTIPLIER = "creative_multiplier"

    const val BID_FLOOR_HISTORY = "bid_floor_history"

    const val BID_FLOOR_BASE_ECPM_VALUE = "bid_floor_base_ecpm_value"

    const val BID_FLOOR_CORRIDOR_VALUES = "bid_floor_corridor_values"

    const val BID_FLOOR_ECPM_USER_FLOOR_LIST_SIZE = "bid_floor_ecpm_user_floor_list_size"

    const val BID_FLOOR_ECPM_USER_FLOOR_PERCENTILE = "bid_floor_ecpm_user_floor_percentile"

    const val BID_FLOOR_ECPM_USER_FLOOR_MIN_SHOW_PERCENTAGE = "bid_floor_ecpm_user_floor_min_show_percentage"

    const val BANNER_SLOT_WIDTH_DP = "banner_slot_width_dp"

    const val BID_FLOOR_CORRIDOR_OPTIMIZE_ENABLED = "bid_floor_corridor_optimize_enabled"

    const val BID_FLOOR_ECPM_USER_FLOOR_ENABLED = "bid_floor_ecpm_user_floor_enabled"

    const val BANNER_ADAPTIVE = "banner_adaptive"

    const val BID_FLOOR_ECPM_USER_FLOOR_MIN_HISTORY = "bid_floor_ecpm_user_floor_min_history"

    const val BID_FLOOR_DEFAULT_PREVIOUS_SESSION_FALLBACK = "bid_floor_default_previous_session_fallback"

    const val BID_FLOOR_DEFAULT_FIRST_ATTEMPT_GAIN = "bid_floor_default_first_attempt_gain"

    const val BID_FLOOR_DYNAMIC_GAIN = "bid_floor_dynamic_gain"

    const val BID_FLOOR_DYNAMIC_MAX_RETRIES = "bid_floor_dynamic_max_retries"

    const val BID_FLOOR_DYNAMIC_DECAY = "bid_floor_dynamic_decay"

    const val BID_FLOOR_ALLOW_ZERO = "bid_floor_allow_zero"

    const val BID_FLOOR_HAS_AD_ID = "bid_floor_has_ad_id"

    const val BID_FLOOR_AD_ID_MULTIPLIER = "bid_floor_ad_id_multiplier"

    const val CREATIVE_ID = "creative_id"

    const val BID_FLOOR_STATIC_FALLBACK_ENABLED = "bid_floor_static_fallback_enabled"

    /**
     * BID_FLOOR and BID_CEILING differ from REQ_BID_FLOOR and REQ_BID_CEILING in the request
     * group, so a floor and a request floor never share a key.
     */
    const val BID_FLOOR = "bid_floor"

    const val BID_FLOOR_ENABLED = "bid_floor_enabled"

    const val BID_CEILING = "bid_ceiling"

    const val BID_CEILING_ALGORITHM = "bid_ceiling_algorithm"

    const val BID_CEILING_BASE_ECPM = "bid_ceiling_base_ecpm"

    const val BID_CEILING_ENABLED = "bid_ceiling_enabled"

    const val BID_CEILING_FIXED_VALUE = "bid_ceiling_fixed_value"

    const val BID_CEILING_MULTIPLIER = "bid_ceiling_multiplier"

    // LevelPlay parameter keys
    const val LP_SEGMENT_NAME = "lp_segment_name"

    /**
     * The lp_ keys parallel unprefixed ones such as REVENUE, AD_NETWORK and CREATIVE_ID, but with
     * their own strings. Both sets can sit in one event without colliding.
     */
    const val LP_CONVERSION_VALUE = "lp_conversion_value"

    const val LP_AUCTION_ID = "lp_auction_id"

    const val LP_ENCRYPTED_CPM = "lp_encrypted_cpm"

    const val LP_CREATIVE_ID = "lp_creative_id"

    const val LP_PRECISION = "lp_precision"

    const val LP_PLACEMENT_NAME = "lp_placement_name"

    const val LP_COUNTRY = "lp_country"

    const val LP_AD_UNIT_NAME = "lp_ad_unit_name"

    const val LP_AD_NETWORK = "lp_ad_network"

    const val LP_AB = "lp_ab"

    const val LP_REVENUE = "lp_revenue"

    /**
     * PLACEMENT_AD_TYPE sits in this group but has no lp_ prefix. Its string is
     * "placement_ad_type".
     */
    const val PLACEMENT_AD_TYPE = "placement_ad_type"

    const val LP_AD_ID = "lp_ad_id"

    const val LP_AD_SIZE = "lp_ad_size"

    const val LP_INSTANCE_ID = "lp_instance_id"

    const val LP_INSTANCE_NAME = "lp_instance_name"

    const val LP_AD_FORMAT = "lp_ad_format"

    const val FLOOR_RETRY_COUNT = "floor_retry_count"

    const val BLOCK_STAGE = "block_stage"

    const val BLOCK_CAUSE = "block_cause"

    const val BLOCK_REASON_IDS = "block_reason_ids"

    // Request parameter keys
    const val REQ_START_MS = "req_start_ms"

    const val REQ_DURATION_MS = "req_duration_ms"

    const val REQ_LOAD_TRIGGER = "req_load_trigger"

    const val REQ_FLOOR_SOURCE = "req_floor_source"

    const val REQ_BID_FLOOR = "req_bid_floor"

    const val REQ_BID_CEILING = "req_bid_ceiling"

    /**
     * REQ_ERROR_IDX emits "req_error_idx". The abbreviation is part of the key, so searches must
     * use it as written.
     */
    const val REQ_ERROR_IDX = "req_error_idx"

    const val REQ_RESULT = "req_result"

    const val REQ_RETRY_COUNT = "req_retry_count"

    // Nefta parameter keys
    const val NEFTA_INSIGHT_RESULT = "nefta_insight_result"

    const val NEFTA_INSIGHT_LATENCY_MS = "nefta_insight_latency_ms"

    const val NEFTA_OPTIMIZATION_TYPE = "nefta_optimization_type"

    const val NEFTA_NUID = "nefta_nuid"

    const val NEFTA_INIT_DURATION = "nefta_initialization_duration"

    const val NEFTA_SDK_VERSION = "nefta_sdk_version"

    const val NEFTA_SESSION_OPTIMIZED = "nefta_session_optimized"

    const val NEFTA_TRACK = "nefta_track"

    /**
     * MAX_NETWORK_NAME, MAX_DSP_NAME, MAX_WATERFALL and MAX_CREATIVE_ID follow the max_ prefix
     * pattern. MAX_WATERFALL is distinct from MAX_WATERFALL_NAME and MAX_WATERFALL_TEST_NAME.
     */
    const val MAX_NETWORK_NAME = "max_network_name"

    const val PREVIOUS_RUNTIME_ID = "previous_runtime_id"

    const val MAX_DSP_NAME = "max_dsp_name"

    const val MAX_WATERFALL = "max_waterfall"

    const val MAX_CREATIVE_ID = "max_creative_id"

    const val PLAYER_ID = "player_id"

    // AppHarbr parameter keys
    const val APPHARBR_STATE = "appharbr_state"

    /**
     * ANALYTICS_STACK sits in this group but lacks the appharbr_ prefix. Its string is
     * "analytics_stack".
     */
    const val ANALYTICS_STACK = "analytics_stack"

    const val APPHARBR_AD_TYPES = "appharbr_ad_types"

    const val APPHARBR_DEBUG = "appharbr_debug"

    const val APPHARBR_ANALYSIS = "appharbr_analysis"

    const val APPHARBR_CLOSE_REASON = "appharbr_close_reason"

    const val APPHARBR_SDK_VERSION = "appharbr_sdk_version"

    const val APPHARBR_INIT_MS = "appharbr_init_ms"

    const val APPHARBR_INIT_ERROR = "appharbr_init_error"

    // Full screen content parameter keys
    const val CREATIVE_BLOCKED = "creative_blocked"

    const val FORCE_CLOSE_SHOWN = "force_close_shown"

    const val FORCE_CLOSE_CLICKED = "force_close_clicked"

    const val FORCE_CLOSE_DELAY_SECONDS = "force_close_delay_seconds"

    const val PAUSE_AUTO_REFRESH_DURING_FULL_SCREEN_ADS = "pause_auto_refresh_during_full_screen_ads"

    /**
     * "config_field" is a generic key that any config-related event can use. It is not limited to
     * full screen content.
     */
    const val CONFIG_FIELD = "config_field"

    // Banner parameter keys
    const val CACHE_RESULT_OUTCOME = "outcome"

    /**
     * CACHE_STRATEGY_HYBRID is a value, not a key, and it is upper case "HYBRID", unlike every
     * other string here. Comparisons against it are case-sensitive. The key just above,
     * CACHE_RESULT_OUTCOME, emits only "outcome".
     */
    const val CACHE_STRATEGY_HYBRID = "HYBRID"

    const val COST_ADJUSTED_CONFIG_DURATION_TABLE_VERSION = "cost_adjusted_config_duration_table_version"

    const val COST_ADJUSTED_CONFIG_BANNER_DURATION_FLOOR_SECONDS = "cost_adjusted_config_banner_duration_floor_seconds"

    const val BANNER_FORMAT = "banner_format"

    const val BANNER_WIDTH = "banner_width"

    const val BANNER_HEIGHT = "banner_height"

    const val BANNER_ESTIMATED_REVENUE = "banner_estimated_revenue"

    const val BANNER_ESTIMATED_DURATION_SECONDS = "banner_estimated_duration_seconds"

    const val BANNER_DISPLACEMENT_PERCENTAGE_THRESHOLD = "banner_displacement_percentage_threshold"

    const val BANNER_BUFFER_TOTAL_SIZE = "banner_buffer_total_size"

    const val BANNER_BUFFER_USED_SIZE = "banner_buffer_used_size"

    /**
     * The plural names suggest lists, but nothing here fixes how a list is written out. The value
     * format is decided wherever these keys are filled in.
     */
    const val BANNER_BUFFER_AGES = "banner_buffer_ages"

    const val BANNER_BUFFER_ECPMS = "banner_buffer_ecpms"

    // Placement strategy parameter keys
    const val BACK_TO_BACK_CONFIG_MODE = "back_to_back_config_mode"

    /**
     * Back-to-back and swap config keys mirror each other: mode, fixed threshold, percentage
     * threshold, weight. Only back-to-back also has an ads amount.
     */
    const val BACK_TO_BACK_CONFIG_FIXED_THRESHOLD = "back_to_back_config_fixed_threshold"

    const val BACK_TO_BACK_CONFIG_PERCENTAGE_THRESHOLD = "back_to_back_config_percentage_threshold"

    const val BACK_TO_BACK_CONFIG_WEIGHT = "back_to_back_config_weight"

    const val BACK_TO_BACK_CONFIG_ADS_AMOUNT = "back_to_back_config_ads_amount"

    const val SWAP_CONFIG_MODE = "swap_config_mode"

    const val SWAP_CONFIG_FIXED_THRESHOLD = "swap_config_fixed_threshold"

    const val SWAP_CONFIG_PERCENTAGE_THRESHOLD = "swap_config_percentage_threshold"

    const val SWAP_CONFIG_WEIGHT = "swap_config_weight"

    /**
     * The rv_priority_over_b2b_ trio repeats the mode and threshold pattern with its own prefix.
     * Note that only the first key carries "config" in its string.
     */
    const val RV_PRIORITY_OVER_B2B_CONFIG_MODE = "rv_priority_over_b2b_config_mode"

    const val RV_PRIORITY_OVER_B2B_FIXED_THRESHOLD = "rv_priority_over_b2b_fixed_threshold"

    const val RV_PRIORITY_OVER_B2B_PERCENTAGE_THRESHOLD = "rv_priority_over_b2b_percentage_threshold"

    /**
     * The store review guard flags have one back-to-back key but two swap keys, one for each swap
     * direction between interstitial and rewarded.
     */
    const val STORE_REVIEW_GUARD_BACK_TO_BACK_ENABLED = "store_review_guard_back_to_back_enabled"

    const val STORE_REVIEW_GUARD_SWAP_INT_TO_RV_ENABLED = "store_review_guard_swap_int_to_rv_enabled"

    const val STORE_REVIEW_GUARD_SWAP_RV_TO_INT_ENABLED = "store_review_guard_swap_rv_to_int_enabled"

    const val DURATION_ADJUSTED_STATE = "duration_adjusted_state"

    const val DURATION_ADJUSTED_SERVED_SLOTS = "duration_adjusted_served_slots"

    const val DURATION_ADJUSTED_BUNDLE_SCORE = "duration_adjusted_bundle_score"

    const val DURATION_ADJUSTED_CHAINS_EVALUATED = "duration_adjusted_chains_evaluated"

    const val DURATION_ADJUSTED_CHAMPION_SLOT = "duration_adjusted_champion_slot"

    const val DURATION_ADJUSTED_BUNDLE_SLOTS = "duration_adjusted_bundle_slots"

    /**
     * Hyperbolic and exponential half lives have separate keys, so both can be reported alongside
     * DURATION_ADJUSTED_CONFIG_DECAY_SHAPE.
     */
    const val DURATION_ADJUSTED_CONFIG_HYPERBOLIC_HALF_LIFE_SECONDS = "duration_adjusted_config_hyperbolic_half_life_seconds"

    const val DURATION_ADJUSTED_CONFIG_EXPONENTIAL_HALF_LIFE_SECONDS = "duration_adjusted_config_exponential_half_life_seconds"

    const val DURATION_ADJUSTED_CONFIG_DECAY_SHAPE = "duration_adjusted_config_decay_shape"

    const val DURATION_ADJUSTED_CONFIG_CLAMP_PARAMETERS = "duration_adjusted_config_clamp_parameters"

    const val DURATION_ADJUSTED_BACK_TO_BACK_WITH_REWARDED_ENABLED = "duration_adjusted_back_to_back_with_rewarded_enabled"

    const val DURATION_ADJUSTED_CONFIG_BACK_TO_BACK_EXTRA_AD_TIME_PENALTY_SECONDS = "duration_adjusted_config_back_to_back_extra_ad_time_penalty_seconds"

    /**
     * The banner_adjusted_ keys report champions, gate results and reorders separately for
     * rewarded video and interstitial, plus the swap and back-to-back multipliers they were
     * configured with.
     */
    const val BANNER_ADJUSTED_STATE = "banner_adjusted_state"

    const val BANNER_ADJUSTED_CHAMPION_REWARDED_VIDEO = "banner_adjusted_champion_rewarded_video"

    const val BANNER_ADJUSTED_CHAMPION_INTERSTITIAL = "banner_adjusted_champion_interstitial"

    const val BANNER_ADJUSTED_SWAP_GATE_RESULT = "banner_adjusted_swap_gate_result"

    const val BANNER_ADJUSTED_B2B_GATE_RESULT = "banner_adjusted_b2b_gate_result"

    const val BANNER_ADJUSTED_REORDER_REWARDED_VIDEO = "banner_adjusted_reorder_rewarded_video"

    const val BANNER_ADJUSTED_REORDER_INTERSTITIAL = "banner_adjusted_reorder_interstitial"

    const val BANNER_ADJUSTED_CONFIG_SWAP_MULTIPLIER = "banner_adjusted_config_swap_multiplier"

    const val BANNER_ADJUSTED_CONFIG_BACK_TO_BACK_MULTIPLIER = "banner_adjusted_config_back_to_back_multiplier"

    /**
     * "placement_strategy_state" and "placement_strategy_revenue" are distinct from SWAP_STATE,
     * BACK_TO_BACK_STATE and their revenue keys. An event can carry the strategy's own pair
     * alongside them.
     */
    const val PLACEMENT_STRATEGY_STATE = "placement_strategy_state"

    const val PLACEMENT_STRATEGY_REVENUE = "placement_strategy_revenue"

}
