/*
 * Loads one task record from three resource files that share a base path, and holds it for the
 * task logic. load reads a header and typed steps from the .dat file, string line numbers and name
 * slots from the .sth file, and the matching text lines from the .str file, then prints
 * everything. Each step is a short array whose first element is its type. Kill, collect and give
 * steps keep (id, required count, progress) triples. Every accessor and advance method works on
 * the step at currentIndex, so load must have run, and after reset the data is gone until the next
 * load.
 */
package app.scene.task;

import app.font.Log;
import app.font.ResourceReader;
import app.data.ChainGrid;

import java.io.IOException;

final class TaskData
{
  /**
   * The record index that load selects in the .dat and .sth files.
   */
  short taskId;
  /**
   * Selects the step that getName, every triple accessor and every advance method use; this class
   * only ever sets it to 0.
   */
  short currentIndex;
  byte loopCount;
  short sceneId;
  short subId;
  short npcUid;
  // per step: [0] is the step type, followed by a type-specific header and (id, count, progress) triples
  short[][] steps;
  /**
   * Only the text lines this task references, packed in .str line order; the values in nameIndices
   * and globalNameIndices index into this array, not into the .str file.
   */
  private String[] strings;
  byte stepCount;
  /**
   * Three indices into strings per step, printed as name, info and end script name; -1 means no
   * text.
   */
  private short[][] nameIndices;
  /**
   * Three task-wide indices into strings, returned by getName for codes -1, -2 and -3.
   */
  private short[] globalNameIndices;

  /**
   * Reads record paramInt from paramString.dat, then .sth, then .str. The .sth step must come
   * before .str because the line numbers it lists decide which .str lines are kept.
   */
  protected final void load(String paramString, int paramInt)
    throws IOException
  {
    taskId = ((short)paramInt);
    currentIndex = 0;
    ResourceReader localResourceReader = new ResourceReader();
    // Next free slot in strings while the .str lines are filtered.
    int i = 0;
    System.out.println(new StringBuffer(String.valueOf(paramString)).append(".dat").toString());
    localResourceReader.load(
      new StringBuffer(String.valueOf(paramString)).append(".dat").toString(), (byte)0);
    localResourceReader.selectIndex(paramInt);
    loopCount = localResourceReader.readByte();
    sceneId = localResourceReader.readPackedShort();
    subId = localResourceReader.readPackedShort();
    npcUid = localResourceReader.readPackedShort();
    stepCount = localResourceReader.readByte();
    steps = new short[stepCount][];
    for (int j = 0; j < stepCount; j++) {
      // b is the full length of this step array, including the type element and the progress slots
      // that the file does not supply.
      byte b = localResourceReader.readByte();
      steps[j] = new short[b];
      int k = 0;
      steps[j][0] = localResourceReader.readPackedShort();
      if (steps[j][0] == 0)
      {
        // Types 0 and 3 store plain fields that are read straight through; printAll reads the end
        // scene, sub id and NPC uid from elements 1 to 3 for type 0.
        for (k = 1; k < b; k++) steps[j][k] = localResourceReader.readPackedShort();
      } else if (steps[j][0] == 1)
      {
        // Collect step: element 1 is the number of goods, and each triple starts at 2 + k*3. Only
        // the id and the required count are read, so the progress slot keeps Java's default 0.
        // With 2 goods the array needs b = 8: [1, 2, id0, n0, 0, id1, n1, 0].
        steps[j][1] = localResourceReader.readPackedShort();
        for (k = 0; k < steps[j][1]; k++) {
          steps[j][(2 + k * 3)] = localResourceReader.readPackedShort();
          steps[j][(2 + k * 3 + 1)] = localResourceReader.readPackedShort();
        }
      } 
      else if (steps[j][0] == 2)
      {
        // Kill step: scene id and sub id, then the triple count at element 3, with triples
        // starting at element 4.
        steps[j][1] = localResourceReader.readPackedShort();
        steps[j][2] = localResourceReader.readPackedShort();
        steps[j][3] = localResourceReader.readPackedShort();
        for (k = 0; k < steps[j][3]; k++) {
          steps[j][(4 + k * 3)] = localResourceReader.readPackedShort();
          steps[j][(4 + k * 3 + 1)] = localResourceReader.readPackedShort();
        }
      } 
      else if (steps[j][0] == 3)
      {
        for (k = 1; k < b; k++) steps[j][k] = localResourceReader.readPackedShort();
      } else if (steps[j][0] == 4)
      {
        // Give step: scene id, sub id and NPC uid, then the triple count at element 4, with
        // triples starting at element 5.
        steps[j][1] = localResourceReader.readPackedShort();
        steps[j][2] = localResourceReader.readPackedShort();
        steps[j][3] = localResourceReader.readPackedShort();
        steps[j][4] = localResourceReader.readPackedShort();
        for (k = 0; k < steps[j][4]; k++) {
          steps[j][(5 + k * 3)] = localResourceReader.readPackedShort();
          steps[j][(5 + k * 3 + 1)] = localResourceReader.readPackedShort();
        }
      }
    }

    localResourceReader.clearSelection();
    localResourceReader.dispose();
    localResourceReader.load(new StringBuffer(String.valueOf(paramString)).append(".sth").toString(), (byte)0);
    localResourceReader.selectIndex(paramInt);
    // b counts the .str line numbers this task uses; only which lines are wanted matters, not
    // their order in arrayOfInt.
    byte b = localResourceReader.readByte();
    int[] arrayOfInt = new int[b];
    for (int k = 0; k < b; k++) arrayOfInt[k] = localResourceReader.readPackedShort();
    globalNameIndices = new short[3];
    // The file holds three task-wide slots, then three slots per step in step order.
    nameIndices = new short[stepCount][3];
    int n;
    for (n = 0; n < globalNameIndices.length; n++) globalNameIndices[n] = localResourceReader.readPackedShort();
    for (n = 0; n < nameIndices.length; n++) {
      for (int i1 = 0; i1 < nameIndices[n].length; i1++) nameIndices[n][i1] = localResourceReader.readPackedShort();
    }
    localResourceReader.clearSelection();
    localResourceReader.dispose();
    localResourceReader = new ResourceReader();
    localResourceReader.open(new StringBuffer(String.valueOf(paramString)).append(".str").toString());
    strings = new String[arrayOfInt.length];
    // The first .str line holds the number of text lines that follow it.
    n = Integer.parseInt(localResourceReader.readLine());
    // keep only the lines whose index is referenced by this task
    for (int i1 = 0; i1 < n; i1++)
    {
      String str = localResourceReader.readLine();
      // Matched lines land in strings in ascending line order; a line number listed twice fills
      // two slots.
      for (int i2 = 0; i2 < arrayOfInt.length; i2++) if (i1 == arrayOfInt[i2])
        {
          strings[i] = str;
          i++;
        }
    }
    localResourceReader.close();
    printAll();
  }

  /**
   * Prints a label followed by the referenced string through Log.log, or the word null when the
   * index is -1.
   */
  private void logLine(String paramString, int paramInt)
  {
    if (paramInt == -1)
      Log.log(new StringBuffer(String.valueOf(paramString)).append("null").toString());
    else
      Log.log(new StringBuffer(String.valueOf(paramString)).append(strings[paramInt]).toString());
  }

  /**
   * Dumps the header, the three task-wide names and every step's fields to standard output, using
   * the same per-type element layout that load wrote.
   */
  private void printAll()
  {
    int j = 0;
    System.out.println(new StringBuffer("mTaskID:").append(taskId).toString());
    System.out.println(new StringBuffer("mLoopGet:").append(loopCount).toString());
    System.out.println(new StringBuffer("mGetSceneID:").append(sceneId).toString());
    System.out.println(new StringBuffer("mGetSubID:").append(subId).toString());
    System.out.println(new StringBuffer("mGetNpcUID:").append(npcUid).toString());
    System.out.println(new StringBuffer("mStepCount:").append(stepCount).toString());
    System.out.println(new StringBuffer("_TASK_TABLE_NAME:").append(getName((byte)-1))
      .toString());
    System.out.println(new StringBuffer("_TASK_CODE_NAME:").append(getName((byte)-2))
      .toString());
    System.out.println(new StringBuffer("_TASK_GET_SCRIPT_NAME:").append(getName((byte)-3))
      .toString());
    for (int k = 0; k < steps.length; k++) {
      System.out.println(new StringBuffer("步骤:").append(k)
        .append("============================================")
        .toString());
      if (steps[k][0] == 0)
      {
        logLine("_TASK_NAME:", nameIndices[k][0]);
        logLine("_TASK_INFO:", nameIndices[k][1]);
        logLine("_TASK_END_SCRIPT_NAME:", nameIndices[k][2]);
        System.out.println(new StringBuffer("_TYPE_NPC:").append(steps[k][0]).toString());
        System.out.println(new StringBuffer("_TASK_TALK_END_SCENE_ID:").append(steps[k][1])
          .toString());
        System.out.println(new StringBuffer("_TASK_TALK_END_SUB_ID:").append(steps[k][2])
          .toString());
        System.out.println(new StringBuffer("_TASK_TALK_END_NPC_UID:").append(steps[k][3])
          .toString());
      } else if (steps[k][0] == 1) {
        logLine("_TASK_NAME:", nameIndices[k][0]);
        logLine("_TASK_INFO:", nameIndices[k][1]);
        logLine("_TASK_END_SCRIPT_NAME:", nameIndices[k][2]);
        System.out.println(new StringBuffer("_TYPE_GET:").append(steps[k][0]).toString());
        System.out.println(new StringBuffer("_TASK_GOODS_MAX_COUNT:").append(steps[k][1])
          .toString());
        for (j = 0; j < steps[k][1]; j++) {
          System.out.println(new StringBuffer("_TASK_GOODS_ID:").append(steps[k][(2 + j * 3)])
            .toString());
          System.out.println(new StringBuffer("_TASK_GOODS_COUNT:").append(steps[k][(2 + j * 3 + 1)])
            .toString());
        }
      } else if (steps[k][0] == 2) {
        logLine("_TASK_NAME:", nameIndices[k][0]);
        logLine("_TASK_INFO:", nameIndices[k][1]);
        logLine("_TASK_END_SCRIPT_NAME:", nameIndices[k][2]);
        System.out.println(new StringBuffer("_TYPE_KILL:").append(steps[k][0]).toString());
        System.out.println(new StringBuffer("_TASK_KILL_SCENE_ID:").append(steps[k][1])
          .toString());
        System.out.println(new StringBuffer("_TASK_KILL_SUB_ID:").append(steps[k][2])
          .toString());
        System.out.println(new StringBuffer("_TASK_KILL_MAX_COUNT:").append(steps[k][3])
          .toString());
        for (j = 0; j < steps[k][3]; j++) {
          System.out.println(new StringBuffer("_TASK_KILL_ID:").append(steps[k][(4 + j * 3)])
            .toString());
          System.out.println(new StringBuffer("_TASK_KILL_COUNT:").append(steps[k][(4 + j * 3 + 1)])
            .toString());
        }
      } else if (steps[k][0] == 3) {
        logLine("_TASK_NAME:", nameIndices[k][0]);
        logLine("_TASK_INFO:", nameIndices[k][1]);
        logLine("_TASK_END_SCRIPT_NAME:", nameIndices[k][2]);
        System.out.println(new StringBuffer("_TYPE_POS:").append(steps[k][0]).toString());
        System.out.println(new StringBuffer("_TASK_POS_SCENE_ID:").append(steps[k][1])
          .toString());
        System.out.println(new StringBuffer("_TASK_POS_SUB_ID:").append(steps[k][2])
          .toString());
        System.out.println(new StringBuffer("_TASK_POS_END_COL:").append(steps[k][3])
          .toString());
        System.out.println(new StringBuffer("_TASK_POS_END_ROW:").append(steps[k][4])
          .toString());
        System.out.println(new StringBuffer("_TASK_POS_END_COL_COUNT:").append(steps[k][5])
          .toString());
        System.out.println(new StringBuffer("_TASK_POS_END_ROW_COUNT:").append(steps[k][6])
          .toString());
      } else if (steps[k][0] == 4) {
        logLine("_TASK_NAME:", nameIndices[k][0]);
        logLine("_TASK_INFO:", nameIndices[k][1]);
        logLine("_TASK_END_SCRIPT_NAME:", nameIndices[k][2]);
        System.out.println(new StringBuffer("_TYPE_GIVE:").append(steps[k][0]).toString());
        System.out.println(new StringBuffer("_TASK_GIVE_SCENE_ID:").append(steps[k][1])
          .toString());
        System.out.println(new StringBuffer("_TASK_GIVE_SUB_ID:").append(steps[k][2])
          .toString());
        System.out.println(new StringBuffer("_TASK_GIVE_NPC_UID:").append(steps[k][3])
          .toString());
        System.out.println(new StringBuffer("_TASK_GIVE_MAX_COUNT:").append(steps[k][4])
          .toString());
        for (j = 0; j < steps[k][4]; j++) {
          System.out.println(new StringBuffer("_TASK_GIVE_ID:").append(steps[k][(5 + j * 3)])
            .toString());
          System.out.println(new StringBuffer("_TASK_GIVE_COUNT:").append(steps[k][(5 + j * 3 + 1)])
            .toString());
        }
      }
    }
  }

  /**
   * Returns the object to its unloaded state: numeric fields become 0 and the arrays are dropped,
   * with each element nulled before its outer reference. load must run again before getName or any
   * step accessor is used.
   */
  protected final void reset()
  {
    taskId = 0;
    currentIndex = 0;
    loopCount = 0;
    sceneId = 0;
    subId = 0;
    npcUid = 0;
    stepCount = 0;
    globalNameIndices = null;
    int i;
    if (nameIndices != null) {
      for (i = 0; i < nameIndices.length; i++) if (nameIndices[i] != null) {
          nameIndices[i] = null;
        }
      nameIndices = null;
    }
    if (strings != null) {
      for (i = 0; i < strings.length; i++) if (strings[i] != null) {
          strings[i] = null;
        }
      strings = null;
    }
    if (steps != null) {
      for (i = 0; i < steps.length; i++) if (steps[i] != null) {
          steps[i] = null;
        }
      steps = null;
    }
  }

  /**
   * Maps -1, -2 and -3 to the task-wide name slots, and 0, 1 and 2 to the current step's slots. A
   * stored index of -1 yields the string "null", and any other code yields "n".
   */
  protected final String getName(byte paramByte)
  {
    if (paramByte == -1)
    {
      if (globalNameIndices[0] == -1) return "null"; return strings[globalNameIndices[0]];
    }
    if (paramByte == -2)
    {
      if (globalNameIndices[1] == -1) return "null"; return strings[globalNameIndices[1]];
    }
    if (paramByte == -3)
    {
      if (globalNameIndices[2] == -1) return "null"; return strings[globalNameIndices[2]];
    }
    if (paramByte == 0)
    {
      if (nameIndices[currentIndex][0] == -1) return "null"; return strings[nameIndices[currentIndex][0]];
    }
    if (paramByte == 1)
    {
      if (nameIndices[currentIndex][1] == -1) return "null"; return strings[nameIndices[currentIndex][1]];
    }
    if (paramByte == 2)
    {
      if (nameIndices[currentIndex][2] == -1) return "null"; return strings[nameIndices[currentIndex][2]];
    }
    return "n";
  }

  /**
   * Triple accessors: the offsets 5, 2 and 4 match the give, collect and kill layouts written by
   * load, with the id at +0, the required count at +1 and the progress at +2. For give entry 1
   * these are elements 8, 9 and 10. None of them checks the step type, so each may only be used on
   * a step of the matching kind.
   */
  protected final int getGiveId(int paramInt) {
    return steps[currentIndex][(5 + paramInt * 3)];
  }
  protected final int getGiveCount(int paramInt) { return steps[currentIndex][(5 + paramInt * 3 + 1)]; } 
  /**
   * Progress setters narrow the value to short.
   */
  protected final void setGiveProgress(int paramInt1, int paramInt2) { steps[currentIndex][(5 + paramInt1 * 3 + 2)] = 
      ((short)paramInt2); } 
  protected final int getGiveProgress(int paramInt) { return steps[currentIndex][(5 + paramInt * 3 + 2)]; } 
  protected final int getGoodsId(int paramInt) { return steps[currentIndex][(2 + paramInt * 3)]; } 
  protected final int getGoodsCount(int paramInt) { return steps[currentIndex][(2 + paramInt * 3 + 1)]; } 
  protected final void setGoodsProgress(int paramInt1, int paramInt2) { steps[currentIndex][(2 + paramInt1 * 3 + 2)] = 
      ((short)paramInt2); } 
  protected final int getGoodsProgress(int paramInt) { return steps[currentIndex][(2 + paramInt * 3 + 2)]; } 
  protected final int getKillId(int paramInt) { return steps[currentIndex][(4 + paramInt * 3)]; } 
  protected final int getKillCount(int paramInt) { return steps[currentIndex][(4 + paramInt * 3 + 1)]; } 
  protected final void setKillProgress(int paramInt1, int paramInt2) { steps[currentIndex][(4 + paramInt1 * 3 + 2)] = 
      ((short)paramInt2); } 
  protected final int getKillProgress(int paramInt) { return steps[currentIndex][(4 + paramInt * 3 + 2)]; }

  /**
   * Adds paramInt4 kills of target paramInt3 when the current step is a kill step in scene
   * paramInt1 and sub id paramInt2. Returns true once every entry has reached its count. Progress
   * is clamped: with a count of 5, progress 3 and 4 new kills, it becomes 5 and the entry is
   * counted.
   */
  protected final boolean advanceKillTask(int paramInt1, int paramInt2, int paramInt3, int paramInt4)
  {
    int i = 0;
    if ((steps[currentIndex][0] == 2) && (steps[currentIndex][1] == paramInt1) && 
      (steps[currentIndex][2] == paramInt2))
    {
      for (int j = 0; j < steps[currentIndex][3]; j++) {
        // Every full entry is counted, whether it was just filled or was already full. A full
        // entry with the matching id fails the progress test and is counted by the else branch.
        if ((getKillId(j) == paramInt3) && (getKillProgress(j) < getKillCount(j)))
        {
          setKillProgress(j, getKillProgress(j) + paramInt4);
          if (getKillProgress(j) >= getKillCount(j)) {
            setKillProgress(j, getKillCount(j));
            i++;
          }
        }
        else if (getKillProgress(j) == getKillCount(j)) {
          i++;
        }
      }
      // With zero entries the count 0 already meets the limit, so the step reports complete.
      return i >= steps[currentIndex][3];
    } return false;
  }

  /**
   * Adds paramInt2 units of item paramInt1 to a collect step, or to the triples of a give step,
   * without checking scene or NPC. Returns whether all entries of the step are full, and false for
   * any other step type.
   */
  protected final boolean advanceCollectTask(int paramInt1, int paramInt2)
  {
    int i = 0;
    if (steps[currentIndex][0] == 1) {
      for (int j = 0; j < steps[currentIndex][1]; j++) {
        if ((getGoodsId(j) == paramInt1) && (getGoodsProgress(j) < getGoodsCount(j)))
        {
          setGoodsProgress(j, getGoodsProgress(j) + paramInt2);
          if (getGoodsProgress(j) >= getGoodsCount(j)) {
            setGoodsProgress(j, getGoodsCount(j));
            i++;
          }
        }
        else if (getGoodsProgress(j) == getGoodsCount(j)) {
          i++;
        }
      }
      return i >= steps[currentIndex][1];
    }if (steps[currentIndex][0] == 4) {
      for (int j = 0; j < steps[currentIndex][4]; j++) {
        if ((getGiveId(j) == paramInt1) && (getGiveProgress(j) < getGiveCount(j)))
        {
          setGiveProgress(j, getGiveProgress(j) + paramInt2);
          if (getGiveProgress(j) >= getGiveCount(j)) {
            setGiveProgress(j, getGiveCount(j));
            i++;
          }
        }
        else if (getGiveProgress(j) == getGiveCount(j)) {
          i++;
        }
      }
      return i >= steps[currentIndex][4]; } return false;
  }

  /**
   * Recounts the give step only when scene, sub id and NPC uid all match the current give step.
   */
  protected final boolean checkGiveTask(int paramInt1, int paramInt2, int paramInt3, ChainGrid paramChainGrid)
  {
    if ((steps[currentIndex][0] == 4) && (steps[currentIndex][1] == paramInt1) && 
      (steps[currentIndex][2] == paramInt2) && 
      (steps[currentIndex][3] == paramInt3))
    {
      return advanceGiveTask(paramChainGrid);
    }
    return false;
  }

  /**
   * Unlike the advance methods above, progress is not accumulated here. Each entry is set to the
   * number paramChainGrid.countItems returns for its id, capped at the required count. With a
   * required count of 3, a returned count of 2 sets progress to 2 and leaves the entry incomplete,
   * while a returned count of 4 sets it to 3 and counts the entry.
   */
  protected final boolean advanceGiveTask(ChainGrid paramChainGrid)
  {
    int i = 0;
    int j = 0;
    if (steps[currentIndex][0] == 4)
    {
      for (int k = 0; k < steps[currentIndex][4]; k++) {
        j = paramChainGrid.countItems((short)getGiveId(k));
        if (getGiveCount(k) <= j)
        {
          i++;
          setGiveProgress(k, getGiveCount(k));
        } else {
          setGiveProgress(k, j);
        }
      }
      return i >= steps[currentIndex][4];
    }
    return false;
  }
}
