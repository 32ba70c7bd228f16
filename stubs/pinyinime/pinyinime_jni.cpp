// Stand-in for the native pinyin engine library libpinyinime.so, which is not in the tree: the 18
// JNI functions that com.brarevan.swords.core.pinyin.NativePinyinEngine declares, handed to
// Debian's libgooglepinyin (its engine class ime_pinyin::MatrixSearch, owned here so that costs,
// lemma counts and spelling ids can be read from its members). libgooglepinyin has no nine-key
// search, so nativeSearchT9 is worked out here: see search_t9 below.
//
// Built by the pom (maven-antrun-plugin, g++) into target/native/libpinyinime.so.

#include <jni.h>

#include <algorithm>
#include <cstring>
#include <map>
#include <set>
#include <string>
#include <utility>
#include <vector>

// The engine's members are private in its header; the library exports them all.
#define private public
#define protected public
#include <googlepinyin/matrixsearch.h>
#include <googlepinyin/dicttrie.h>
#include <googlepinyin/spellingtrie.h>
#include <googlepinyin/splparser.h>
#undef private
#undef protected

using namespace ime_pinyin;

namespace {

const size_t kRows = kMaxSearchSteps;       // MatrixSearch's kMaxRowNum
const size_t kPredicts = 500;               // most predictions asked of the engine
const size_t kLpiBuffer = 1450;             // MatrixSearch::kMaxLmaPsbItems
const size_t kT9Spellings = 32;             // letter strings searched for one key string
const size_t kT9Beam = 48;                  // partial letter strings kept at each key position
const size_t kT9LemmasPerSpelling = 160;    // lemma candidates taken from each letter string
const double kInitialPenalty = 2000.0;      // an initial costs more than a full syllable
const int kMarkReserve = 128;               // parsing marks one letter may take (at most ~50 seen)
const int kMileStoneReserve = 16;           // mile stones one letter may take (at most 6 seen)

typedef std::basic_string<char16> U16;

// One candidate as NativeCandidate carries it, plus what choose needs to find it again.
struct Candidate {
  U16 text;
  double cost = 0;
  int lemma_count = 1;
  std::vector<int> spelling_ids;
  int consumed = 0;                      // input positions the candidate covers
  int source = -1;                       // nine-key: index of the letter string searched
  int engine_index = -1;                 // nine-key lemma: its index in that search
  std::vector<LemmaIdType> lemma_ids;    // nine-key sentence: its lemmas, in order
  std::vector<uint16> lemma_lengths;
  std::vector<int> starts;               // sentence: [0, end of each syllable...]
  std::vector<int> path_spelling_ids;    // sentence: spelling id of each syllable as parsed
};

MatrixSearch *engine = nullptr;

// Nine-key state: when t9_active, the candidates and segmentation below stand for the engine's.
bool t9_active = false;
std::vector<std::string> t9_sources;
std::vector<Candidate> t9_candidates;
std::vector<Candidate> t9_sentences;

// Per open dictionary: full spellings by their keys, and a cost for each spelling id.
std::map<std::string, std::vector<std::pair<std::string, uint16> > > t9_spellings;
std::vector<double> spelling_cost;

char16 predict_buffer[kPredicts][kMaxPredictSize + 1];

bool is_open() { return engine != nullptr && engine->inited_; }

void clear_t9() {
  t9_active = false;
  t9_sources.clear();
  t9_candidates.clear();
  t9_sentences.clear();
}

// The engine's full-id spellings of a lemma, given the ids the parser matched (maybe half ids).
std::vector<int> full_spelling_ids(LemmaIdType id, const uint16 *parsed, uint16 length) {
  uint16 ids[kRows];
  if (length == 0 || length > kRows) return std::vector<int>();
  std::memcpy(ids, parsed, length * sizeof(uint16));
  if (engine->get_lemma_splids(id, ids, length, true) != length) {
    std::memcpy(ids, parsed, length * sizeof(uint16));
  }
  return std::vector<int>(ids, ids + length);
}

// The sentence that ends in matrix node `end`: text, summed cost, lemmas, syllables.
bool sentence_from_node(MatrixNode *end, Candidate &out) {
  std::vector<MatrixNode *> nodes;
  for (MatrixNode *node = end; node != nullptr && node->from != nullptr; node = node->from) {
    nodes.push_back(node);
  }
  if (nodes.empty()) return false;
  std::reverse(nodes.begin(), nodes.end());
  out = Candidate();
  out.cost = end->score;
  out.lemma_count = static_cast<int>(nodes.size());
  out.starts.push_back(0);
  for (MatrixNode *node : nodes) {
    char16 buffer[kRows + 1];
    uint16 length = engine->get_lemma_str(node->id, buffer, kRows + 1);
    if (length == 0) return false;
    out.text.append(buffer, length);
    // The node's DMI chain runs back over the lemma's syllables, last first.
    std::vector<uint16> parsed;
    std::vector<int> ends;
    PoolPosType dmi = node->dmi_fr;
    unsigned char word_length = dmi != static_cast<PoolPosType>(-1)
        ? engine->dmi_pool_[dmi].splstr_len : 0;
    while (dmi != static_cast<PoolPosType>(-1)) {
      parsed.push_back(engine->dmi_pool_[dmi].spl_id);
      ends.push_back(node->step - (word_length - engine->dmi_pool_[dmi].splstr_len));
      dmi = engine->dmi_pool_[dmi].dmi_fr;
    }
    std::reverse(parsed.begin(), parsed.end());
    std::reverse(ends.begin(), ends.end());
    if (parsed.size() != length) return false;
    std::vector<int> full = full_spelling_ids(node->id, parsed.data(), length);
    out.spelling_ids.insert(out.spelling_ids.end(), full.begin(), full.end());
    out.path_spelling_ids.insert(out.path_spelling_ids.end(), parsed.begin(), parsed.end());
    out.starts.insert(out.starts.end(), ends.begin(), ends.end());
    out.lemma_ids.push_back(node->id);
    out.lemma_lengths.push_back(length);
  }
  out.consumed = out.starts.back();
  return true;
}

// Whole-input readings of the current search, best first, one per text.
std::vector<Candidate> engine_sentences() {
  std::vector<Candidate> sentences;
  if (!is_open() || engine->pys_decoded_len_ == 0) return sentences;
  MatrixRow &row = engine->matrix_[engine->pys_decoded_len_];
  std::set<U16> seen;
  for (uint16 k = 0; k < row.mtrx_nd_num; k++) {
    Candidate sentence;
    if (sentence_from_node(engine->mtrx_nd_pool_ + row.mtrx_nd_pos + k, sentence) &&
        seen.insert(sentence.text).second) {
      sentences.push_back(sentence);
    }
  }
  return sentences;
}

size_t engine_candidate_num() { return is_open() ? engine->get_candidate_num() : 0; }

// Candidate `index` of the current search: 0 is the best sentence, the others its lemmas.
bool engine_candidate(size_t index, Candidate &out) {
  if (index >= engine_candidate_num()) return false;
  if (index == 0 || engine->lpi_total_ == 0) {
    MatrixRow &row = engine->matrix_[engine->pys_decoded_len_];
    return sentence_from_node(engine->mtrx_nd_pool_ + row.mtrx_nd_pos, out);
  }
  char16 buffer[kMaxLemmaSize + 1];
  if (engine->get_candidate(index, buffer, kMaxLemmaSize + 1) == nullptr) return false;
  const LmaPsbItem &item = engine->lpi_items_[index - 1];
  uint16 length = item.lma_len;
  out = Candidate();
  out.text = U16(buffer);
  out.cost = item.psb;
  out.lemma_count = 1;
  out.spelling_ids = full_spelling_ids(item.id, engine->spl_id_ + engine->fixed_hzs_, length);
  out.consumed = engine->spl_start_[engine->fixed_hzs_ + length];
  out.engine_index = static_cast<int>(index);
  return true;
}

// MatrixSearch::search, fed one letter at a time. Debian builds the library with assertions on,
// and it aborts when a letter finds the system dictionary's parsing marks or mile stones used up
// (a long run of initials such as "sssssssssssssss"): the search stops short of that, as the
// engine stops where its own pools are full, and the rest of the input stays undecoded.
void search_letters(const std::string &letters) {
  size_t length = std::min(letters.size(), kRows - 1);
  size_t common = 0;
  while (common < length && common < engine->pys_decoded_len_ &&
         engine->pys_[common] == letters[common]) {
    common++;
  }
  engine->search(letters.data(), common);
  const DictTrie *trie = engine->dict_trie_;
  for (size_t pos = common; pos < length; pos++) {
    if (trie->parsing_marks_pos_ + kMarkReserve > DictTrie::kMaxParsingMark ||
        trie->mile_stones_pos_ + kMileStoneReserve > DictTrie::kMaxMileStone) {
      break;
    }
    if (!engine->add_char(letters[pos])) {
      engine->pys_decoded_len_ = pos;
      break;
    }
  }
  engine->pys_[engine->pys_decoded_len_] = '\0';
  engine->get_spl_start_id();
  engine->prepare_candidates();
}

// ---- Nine-key search ----------------------------------------------------------------------

char key_of(char letter) {
  static const char keys[] = "22233344455566677778889999";
  return letter >= 'a' && letter <= 'z' ? keys[letter - 'a'] : 0;
}

std::string keys_of(const std::string &spelling) {
  std::string keys;
  for (char letter : spelling) keys += key_of(letter);
  return keys;
}

std::string lower(const char *text) {
  std::string result(text == nullptr ? "" : text);
  for (char &c : result) c = static_cast<char>(c >= 'A' && c <= 'Z' ? c - 'A' + 'a' : c);
  return result;
}

// Full spellings by keys, and a cost per spelling id: the best single-character score under a
// full spelling; an initial takes its best full spelling's cost plus a penalty.
void prepare_t9_tables() {
  if (!t9_spellings.empty()) return;
  SpellingTrie &trie = SpellingTrie::get_instance();
  size_t full_count = trie.get_spelling_num();
  spelling_cost.assign(kFullSplIdStart + full_count, -1);
  static LmaPsbItem items[kLpiBuffer];
  for (uint16 id = kFullSplIdStart; id < kFullSplIdStart + full_count; id++) {
    std::string spelling = lower(trie.get_spelling_str(id));
    if (spelling.empty()) continue;
    size_t count = engine->dict_trie_->get_lpis(&id, 1, items, kLpiBuffer);
    if (count == 0) continue;
    double best = items[0].psb;
    for (size_t k = 1; k < count; k++) best = std::min(best, static_cast<double>(items[k].psb));
    spelling_cost[id] = best;
    t9_spellings[keys_of(spelling)].push_back(std::make_pair(spelling, id));
  }
  for (uint16 half = 1; half < kFullSplIdStart; half++) {
    uint16 first = 0;
    uint16 count = trie.half_to_full(half, &first);
    double best = -1;
    for (uint16 id = first; id < first + count && id < spelling_cost.size(); id++) {
      if (spelling_cost[id] >= 0 && (best < 0 || spelling_cost[id] < best)) best = spelling_cost[id];
    }
    if (best < 0) continue;
    std::string initial = lower(trie.get_spelling_str(half));
    spelling_cost[half] = best + kInitialPenalty;
    t9_spellings[keys_of(initial)].push_back(std::make_pair(initial, half));
  }
}

// The letter strings the keys can spell, one letter per key ('1' and '\'' a syllable break),
// as runs of full syllables and initials; the cheapest kT9Spellings of them.
std::vector<std::string> t9_letter_strings(const std::string &keys) {
  size_t length = keys.size();
  std::vector<std::map<std::string, double> > reach(length + 1);
  reach[0][""] = 0;
  for (size_t pos = 0; pos < length; pos++) {
    std::vector<std::pair<double, std::string> > beam;
    for (auto &entry : reach[pos]) beam.push_back(std::make_pair(entry.second, entry.first));
    std::sort(beam.begin(), beam.end());
    if (beam.size() > kT9Beam) beam.resize(kT9Beam);
    for (auto &state : beam) {
      if (keys[pos] == '\'') {
        auto found = reach[pos + 1].find(state.second + "'");
        if (found == reach[pos + 1].end() || found->second > state.first) {
          reach[pos + 1][state.second + "'"] = state.first;
        }
        continue;
      }
      for (size_t span = 1; span <= kMaxPinyinSize && pos + span <= length; span++) {
        std::string part = keys.substr(pos, span);
        if (part.find('\'') != std::string::npos) break;
        auto spellings = t9_spellings.find(part);
        if (spellings == t9_spellings.end()) continue;
        for (auto &spelling : spellings->second) {
          std::string next = state.second + spelling.first;
          double cost = state.first + spelling_cost[spelling.second];
          auto found = reach[pos + span].find(next);
          if (found == reach[pos + span].end() || found->second > cost) {
            reach[pos + span][next] = cost;
          }
        }
      }
    }
    reach[pos].clear();
  }
  std::vector<std::pair<double, std::string> > finished;
  for (auto &entry : reach[length]) finished.push_back(std::make_pair(entry.second, entry.first));
  std::sort(finished.begin(), finished.end());
  if (finished.size() > kT9Spellings) finished.resize(kT9Spellings);
  std::vector<std::string> strings;
  for (auto &entry : finished) strings.push_back(entry.second);
  // Sorted, so each search reuses the engine's work on the prefix it shares with the last one.
  std::sort(strings.begin(), strings.end());
  return strings;
}

// Searches each letter string the keys can spell and merges what they give. Sentences of all
// strings go by coverage, then cost. The candidates are the best sentence, the next best (so
// that choose(1) takes the second whole reading, as the decoder expects of nine keys), then the
// lemmas of all strings, longest first and by cost, as the engine orders its own. Positions are
// in keys, one letter per key.
size_t search_t9(const std::string &raw_keys) {
  clear_t9();
  engine->reset_search();
  std::string keys;
  for (char key : raw_keys) {
    if (key == '1' || key == '\'') {
      keys += '\'';
    } else if (key >= '2' && key <= '9') {
      keys += key;
    } else {
      break;
    }
    if (keys.size() >= kRows - 1) break;
  }
  if (keys.empty()) return 0;
  prepare_t9_tables();
  t9_sources = t9_letter_strings(keys);
  t9_active = true;

  std::vector<Candidate> sentences;
  std::vector<Candidate> lemmas;
  for (size_t source = 0; source < t9_sources.size(); source++) {
    search_letters(t9_sources[source]);
    for (Candidate &sentence : engine_sentences()) {
      sentence.source = static_cast<int>(source);
      sentences.push_back(sentence);
    }
    size_t count = std::min(engine_candidate_num(), kT9LemmasPerSpelling + 1);
    for (size_t index = 1; index < count; index++) {
      Candidate lemma;
      if (!engine_candidate(index, lemma) || engine->lpi_total_ == 0) continue;
      lemma.source = static_cast<int>(source);
      lemmas.push_back(lemma);
    }
  }
  engine->reset_search();

  std::stable_sort(sentences.begin(), sentences.end(),
                   [](const Candidate &a, const Candidate &b) {
                     return a.consumed != b.consumed ? a.consumed > b.consumed : a.cost < b.cost;
                   });
  std::set<U16> seen_sentences;
  for (Candidate &sentence : sentences) {
    if (seen_sentences.insert(sentence.text).second) t9_sentences.push_back(sentence);
  }
  std::stable_sort(lemmas.begin(), lemmas.end(), [](const Candidate &a, const Candidate &b) {
    return a.consumed != b.consumed ? a.consumed > b.consumed : a.cost < b.cost;
  });
  std::set<std::pair<int, U16> > seen;
  for (size_t k = 0; k < t9_sentences.size() && k < 2; k++) {
    t9_candidates.push_back(t9_sentences[k]);
    seen.insert(std::make_pair(t9_sentences[k].consumed, t9_sentences[k].text));
  }
  for (Candidate &lemma : lemmas) {
    if (seen.insert(std::make_pair(lemma.consumed, lemma.text)).second) {
      t9_candidates.push_back(lemma);
    }
  }
  return t9_candidates.size();
}

// Fixes a sentence lemma by lemma in a fresh search of its letter string.
void choose_path(const Candidate &sentence) {
  size_t next = 0;
  while (next < sentence.lemma_ids.size()) {
    if (next > 0) {
      // As the next search would: the rest's segmentation and lemmas after the fixed part.
      engine->get_spl_start_id();
      if (engine->fixed_hzs_ < engine->spl_id_num_) engine->prepare_candidates();
    }
    bool rest_is_best = engine->lma_id_num_ - engine->fixed_lmas_ ==
        sentence.lemma_ids.size() - next;
    for (size_t k = next; rest_is_best && k < sentence.lemma_ids.size(); k++) {
      rest_is_best = engine->lma_id_[engine->fixed_lmas_ + k - next] == sentence.lemma_ids[k];
    }
    if (rest_is_best) {
      engine->choose(0);
      return;
    }
    size_t found = 0;
    for (size_t k = 0; k < engine->lpi_total_ && found == 0; k++) {
      if (engine->lpi_items_[k].id == sentence.lemma_ids[next] &&
          engine->lpi_items_[k].lma_len == sentence.lemma_lengths[next]) {
        found = k + 1;
      }
    }
    if (found == 0) return;
    engine->choose(found);
    next++;
  }
}

// ---- JNI helpers --------------------------------------------------------------------------

std::string utf8(JNIEnv *env, jstring text) {
  if (text == nullptr) return std::string();
  const char *chars = env->GetStringUTFChars(text, nullptr);
  std::string result(chars == nullptr ? "" : chars);
  if (chars != nullptr) env->ReleaseStringUTFChars(text, chars);
  return result;
}

std::string bytes(JNIEnv *env, jbyteArray array) {
  if (array == nullptr) return std::string();
  jsize length = env->GetArrayLength(array);
  std::string result(static_cast<size_t>(length), '\0');
  env->GetByteArrayRegion(array, 0, length, reinterpret_cast<jbyte *>(&result[0]));
  return result;
}

jintArray int_array(JNIEnv *env, const std::vector<int> &values) {
  jintArray array = env->NewIntArray(static_cast<jsize>(values.size()));
  std::vector<jint> copy(values.begin(), values.end());
  if (!copy.empty()) env->SetIntArrayRegion(array, 0, static_cast<jsize>(copy.size()), copy.data());
  return array;
}

jobject native_candidate(JNIEnv *env, const Candidate &candidate) {
  jclass type = env->FindClass("com/brarevan/swords/core/pinyin/NativeCandidate");
  if (type == nullptr) return nullptr;
  jmethodID constructor = env->GetMethodID(type, "<init>", "(Ljava/lang/String;DI[I)V");
  if (constructor == nullptr) return nullptr;
  jstring text = env->NewString(reinterpret_cast<const jchar *>(candidate.text.data()),
                                static_cast<jsize>(candidate.text.size()));
  jobject result = env->NewObject(type, constructor, text, static_cast<jdouble>(candidate.cost),
                                  static_cast<jint>(candidate.lemma_count),
                                  int_array(env, candidate.spelling_ids));
  env->DeleteLocalRef(type);
  return result;
}

}  // namespace

#define JNI_NAME(name) Java_com_brarevan_swords_core_pinyin_NativePinyinEngine_##name

extern "C" {

JNIEXPORT jboolean JNICALL JNI_NAME(nativeOpen)(JNIEnv *env, jobject, jstring sys, jstring usr) {
  if (engine != nullptr) {
    engine->close();
    delete engine;
    engine = nullptr;
  }
  clear_t9();
  t9_spellings.clear();
  engine = new MatrixSearch();
  if (!engine->init(utf8(env, sys).c_str(), utf8(env, usr).c_str())) {
    delete engine;
    engine = nullptr;
    return JNI_FALSE;
  }
  return JNI_TRUE;
}

JNIEXPORT void JNICALL JNI_NAME(nativeClose)(JNIEnv *, jobject) {
  clear_t9();
  t9_spellings.clear();
  if (engine == nullptr) return;
  engine->close();
  delete engine;
  engine = nullptr;
}

JNIEXPORT jboolean JNICALL JNI_NAME(nativeIsFullySpelledPinyin)(JNIEnv *env, jobject,
                                                               jstring input) {
  if (!is_open()) return JNI_FALSE;
  std::string pinyin = utf8(env, input);
  if (pinyin.empty() || pinyin.size() >= kRows) return JNI_FALSE;
  uint16 ids[kRows];
  uint16 starts[kRows + 1];
  bool last_is_prefix = false;
  uint16 count = engine->spl_parser_->splstr_to_idxs(pinyin.data(), pinyin.size(), ids, starts,
                                                     kRows, last_is_prefix);
  if (count == 0 || starts[count] != pinyin.size()) return JNI_FALSE;
  for (uint16 k = 0; k < count; k++) {
    if (!SpellingTrie::get_instance().is_full_id(ids[k])) return JNI_FALSE;
  }
  return JNI_TRUE;
}

JNIEXPORT void JNICALL JNI_NAME(nativeResetSearch)(JNIEnv *, jobject) {
  clear_t9();
  if (is_open()) engine->reset_search();
}

JNIEXPORT jlong JNICALL JNI_NAME(nativeSearch)(JNIEnv *env, jobject, jbyteArray pinyin) {
  clear_t9();
  if (!is_open()) return 0;
  search_letters(bytes(env, pinyin));
  return static_cast<jlong>(engine_candidate_num());
}

JNIEXPORT jlong JNICALL JNI_NAME(nativeSearchT9)(JNIEnv *env, jobject, jbyteArray keys) {
  clear_t9();
  if (!is_open()) return 0;
  return static_cast<jlong>(search_t9(bytes(env, keys)));
}

JNIEXPORT jintArray JNICALL JNI_NAME(nativeGetSplStartPos)(JNIEnv *env, jobject) {
  if (t9_active) {
    return int_array(env, t9_sentences.empty() ? std::vector<int>(1, 0) : t9_sentences[0].starts);
  }
  std::vector<int> starts(1, 0);
  if (is_open()) {
    const uint16 *engine_starts = nullptr;
    size_t count = engine->get_spl_start(engine_starts);
    if (count > 0) starts.assign(engine_starts, engine_starts + count + 1);
  }
  return int_array(env, starts);
}

JNIEXPORT jintArray JNICALL JNI_NAME(nativeGetSplIds)(JNIEnv *env, jobject) {
  if (t9_active) {
    return int_array(env, t9_sentences.empty() ? std::vector<int>()
                                               : t9_sentences[0].path_spelling_ids);
  }
  std::vector<int> ids;
  if (is_open()) {
    const uint16 *starts = nullptr;
    size_t count = engine->get_spl_start(starts);
    ids.assign(engine->spl_id_, engine->spl_id_ + count);
  }
  return int_array(env, ids);
}

JNIEXPORT jobject JNICALL JNI_NAME(nativeGetCandidate)(JNIEnv *env, jobject, jlong index) {
  if (index < 0) return nullptr;
  if (t9_active) {
    if (static_cast<size_t>(index) >= t9_candidates.size()) return nullptr;
    return native_candidate(env, t9_candidates[index]);
  }
  Candidate candidate;
  if (!engine_candidate(static_cast<size_t>(index), candidate)) return nullptr;
  return native_candidate(env, candidate);
}

JNIEXPORT jlong JNICALL JNI_NAME(nativeGetSentenceCandidateNum)(JNIEnv *, jobject) {
  if (t9_active) return static_cast<jlong>(t9_sentences.size());
  return static_cast<jlong>(engine_sentences().size());
}

JNIEXPORT jobject JNICALL JNI_NAME(nativeGetSentenceCandidate)(JNIEnv *env, jobject, jlong index) {
  if (index < 0) return nullptr;
  if (t9_active) {
    if (static_cast<size_t>(index) >= t9_sentences.size()) return nullptr;
    return native_candidate(env, t9_sentences[index]);
  }
  std::vector<Candidate> sentences = engine_sentences();
  if (static_cast<size_t>(index) >= sentences.size()) return nullptr;
  return native_candidate(env, sentences[index]);
}

// After a choice the engine's segmentation is read again (as get_spl_start does), so that a
// later choice of the rest sees the fixed lemmas and can add the whole to the user dictionary.
JNIEXPORT void JNICALL JNI_NAME(nativeChoose)(JNIEnv *, jobject, jlong index) {
  if (!is_open() || index < 0) return;
  if (!t9_active) {
    if (static_cast<size_t>(index) >= engine_candidate_num()) return;
    engine->choose(index);
    engine->get_spl_start_id();
    return;
  }
  if (static_cast<size_t>(index) >= t9_candidates.size()) return;
  Candidate chosen = t9_candidates[index];
  std::string letters = t9_sources[chosen.source];
  clear_t9();
  engine->reset_search();
  search_letters(letters);
  if (chosen.engine_index > 0) {
    engine->choose(chosen.engine_index);
  } else {
    choose_path(chosen);
  }
  engine->get_spl_start_id();
}

JNIEXPORT jobjectArray JNICALL JNI_NAME(nativeGetPredicts)(JNIEnv *env, jobject, jstring history) {
  jclass string_type = env->FindClass("java/lang/String");
  size_t count = 0;
  if (is_open() && history != nullptr) {
    const jchar *chars = env->GetStringChars(history, nullptr);
    jsize length = env->GetStringLength(history);
    size_t used = std::min(static_cast<size_t>(length), kMaxPredictSize);
    char16 buffer[kMaxPredictSize + 1];
    std::memcpy(buffer, chars + length - used, used * sizeof(char16));
    buffer[used] = 0;
    env->ReleaseStringChars(history, chars);
    count = engine->get_predicts(buffer, predict_buffer, kPredicts);
    // Predictions share the engine's search buffers: the search starts over.
    clear_t9();
    engine->reset_search();
  }
  jobjectArray result = env->NewObjectArray(static_cast<jsize>(count), string_type, nullptr);
  for (size_t k = 0; k < count; k++) {
    U16 text(predict_buffer[k]);
    jstring item = env->NewString(reinterpret_cast<const jchar *>(text.data()),
                                  static_cast<jsize>(text.size()));
    env->SetObjectArrayElement(result, static_cast<jsize>(k), item);
    env->DeleteLocalRef(item);
  }
  return result;
}

JNIEXPORT void JNICALL JNI_NAME(nativeFlushCache)(JNIEnv *, jobject) {
  if (is_open()) engine->flush_cache();
}

JNIEXPORT jstring JNICALL JNI_NAME(nativeGetSpellingStr)(JNIEnv *env, jobject, jint id) {
  if (!is_open() || id <= 0 ||
      static_cast<size_t>(id) >= kFullSplIdStart + SpellingTrie::get_instance().get_spelling_num()) {
    return nullptr;
  }
  return env->NewStringUTF(SpellingTrie::get_instance().get_spelling_str(static_cast<uint16>(id)));
}

JNIEXPORT jint JNICALL JNI_NAME(nativeGetSpellingNum)(JNIEnv *, jobject) {
  if (!is_open()) return 0;
  return static_cast<jint>(SpellingTrie::get_instance().get_spelling_num());
}

JNIEXPORT jint JNICALL JNI_NAME(nativeHalf2fullNum)(JNIEnv *, jobject, jint half_id) {
  if (!is_open() || half_id <= 0 || half_id >= kFullSplIdStart) return 0;
  return SpellingTrie::get_instance().half2full_num(static_cast<uint16>(half_id));
}

JNIEXPORT jint JNICALL JNI_NAME(nativeGetFullSplIdStart)(JNIEnv *, jobject) {
  return kFullSplIdStart;
}

}  // extern "C"
