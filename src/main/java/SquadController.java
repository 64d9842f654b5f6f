/**
 * Runs one side's seven fighters: it creates them, picks which one is controlled (slotIndex),
 * sends input or attack logic to that fighter, and lets the others think. pollInput stores human
 * key presses in static fields that every controller shares, and update consumes them. update
 * decides whether a switch is allowed, picks a new fighter with findTarget or a
 * distance-and-direction score, then updates every fighter. save and load handle the same fields
 * in the same order, followed by each fighter's own state, and render labels the controlled and
 * next fighters.
 */
final class SquadController {
   public boolean paused = false;
   /**
    * The other side's controller; setActive clears its hold and focus state.
    */
   public SquadController partner;
   public boolean isComputer;
   public boolean attacksUp;
   public Fighter[] slots;
   public int slotIndex;
   public int nextSlot = -1;
   public int phase = 0;
   public int defaultHeading = 0;
   public short state = 0;
   public int cooldown = 0;
   /**
    * While positive, render draws no labels. It is set to 1 after a computer switch and on each
    * update in which a focus fighter exists.
    */
   private int delayTicks = 0;
   public int inGoalX = 0;
   public int inGoalY = 0;
   public boolean moving = false;
   public int idleTicks = 0;
   public int spin = 0;
   public int moveDelay = -1;
   public int lastTarget = 0;
   // -123456 marks that no key is pending
   public static int dirKey = -123456;
   public static int actionKey = -123456;
   /**
    * Heading from the last direction key, or -1. Being static, one value steers switching for both
    * controllers.
    */
   public static int lockHeading = -1;
   public static int shotCooldown = 0;
   public int holdTimer = 0;
   public int focusSlot = -1;
   public int focusTimer = -1;
   public int pendingFocus = -1;
   public int groupId;
   public int otherSide;
   public int lastFocus = -1;
   private static int[] actionKeys = new int[]{6, 7, 8, 9};
   private static int[] directionKeys = new int[]{1, 2, 3, 4};

   /**
    * The field order must match load exactly, with the seven fighters following in slot order.
    * lockHeading and shotCooldown are static, so both controllers write the same values and
    * whichever loads last decides them.
    */
   public final void save() {
      GameEngine engine;
      (engine = GameEngine.getInstance()).writeInt(this.slotIndex);
      engine.writeInt(this.nextSlot);
      engine.writeInt(this.phase);
      engine.writeInt(this.cooldown);
      engine.writeInt(this.delayTicks);
      engine.writeBoolean(this.moving);
      engine.writeInt(this.idleTicks);
      engine.writeInt(this.moveDelay);
      engine.writeInt(lockHeading);
      engine.writeInt(this.holdTimer);
      engine.writeInt(this.focusSlot);
      engine.writeInt(this.focusTimer);
      engine.writeInt(this.pendingFocus);
      engine.writeInt(this.spin);
      engine.writeBoolean(this.paused);
      engine.writeShort(this.state);
      engine.writeInt(shotCooldown);

      for(int i = 0; i < 7; ++i) {
         this.slots[i].saveState();
      }

   }

   public final void setSpeedLevel(int moveDelay) {
      for(int i = 0; i < 7; ++i) {
         this.slots[i].moveDelay = moveDelay;
      }

   }

   public final void load() {
      GameEngine engine = GameEngine.getInstance();
      this.slotIndex = engine.readInt();
      this.nextSlot = engine.readInt();
      this.phase = engine.readInt();
      this.cooldown = engine.readInt();
      this.delayTicks = engine.readInt();
      this.moving = engine.readBoolean();
      this.idleTicks = engine.readInt();
      this.moveDelay = engine.readInt();
      lockHeading = engine.readInt();
      this.holdTimer = engine.readInt();
      this.focusSlot = engine.readInt();
      this.focusTimer = engine.readInt();
      this.pendingFocus = engine.readInt();
      this.spin = engine.readInt();
      this.paused = engine.readBoolean();
      this.state = engine.readShort();
      shotCooldown = engine.readInt();

      for(int i = 0; i < 7; ++i) {
         this.slots[i].loadState();
      }

   }

   /**
    * Also clears the partner's hold and focus state, and gives this side's pendingFocus heading to
    * its focus fighter before clearing that too.
    */
   public final void setActive(boolean active) {
      this.moving = active;
      if(this.partner != null) {
         this.partner.holdTimer = 0;
         this.partner.cooldown = 0;
         this.partner.pendingFocus = -1;
         this.partner.focusSlot = -1;
         this.partner.focusTimer = 0;
      }

      this.holdTimer = 0;
      if(this.focusSlot != -1) {
         this.slots[this.focusSlot].setHeading(this.pendingFocus);
         this.pendingFocus = -1;
         this.focusSlot = -1;
         this.focusTimer = 0;
      }

   }

   /**
    * The last argument is not read. slotIndex starts at -1, meaning no fighter is controlled.
    */
   SquadController(int groupId, int otherSide, boolean isComputer, boolean attacksUp, int unused) {
      this.groupId = groupId;
      this.otherSide = otherSide;
      this.isComputer = isComputer;
      this.attacksUp = attacksUp;
      this.defaultHeading = 0;
      this.lastTarget = 0;
      // headings wrap at 256, so 128 points opposite to the attacking-up default of 0
      if(!this.attacksUp) {
         this.defaultHeading = 128;
      }

      this.slots = new Fighter[7];

      for(int i = 0; i < 7; ++i) {
         this.slots[i] = new Fighter(this, this.groupId, i);
      }

      this.slotIndex = -1;
      this.placeInGoal();
   }

   private void placeInGoal() {
      // inGoalX is the same for both sides; only inGoalY depends on direction.
      this.inGoalX = 43776;
      this.inGoalY = 91904 + 7680;
      if(this.attacksUp) {
         // squads attacking up keep only the 7680 part of inGoalY
         this.inGoalY = 7680;
      }

   }

   /**
    * keys are only polled when isComputer is false; the first just-pressed key of each list wins, and
    * the result is stored statically, so all controllers share it
    */
   final void pollInput() {
      if(!this.isComputer) {
         for(int i = 0; i < actionKeys.length; ++i) {
            if(GameEngine.getInstance().isKeyJustPressed(actionKeys[i])) {
               actionKey = actionKeys[i];
               break;
            }
         }

         for(int i = 0; i < directionKeys.length; ++i) {
            if(GameEngine.getInstance().isKeyJustPressed(directionKeys[i])) {
               dirKey = directionKeys[i];
               break;
            }
         }

         // direction input is frozen while either the curve or the boost timer runs
         if(Match.curveTimer <= 0 && Match.boostTimer <= 0) {
            // lastTarget records the tick of a handled direction press; with no pending direction
            // key its old value is put back.
            int previousTarget = this.lastTarget;
            this.lastTarget = Match.elapsedTicks;
            switch(dirKey) {
            // Key 1 gives heading 192, 2 gives 64, 3 gives 0 and 4 gives 128; each also sets
            // shotCooldown to 10 and clears spin. dirKey is not cleared here, so a still-pending
            // key sets the heading again on the next call.
            case 1:
               lockHeading = 192;
               shotCooldown = 10;
               this.spin = 0;
               return;
            case 2:
               lockHeading = 64;
               shotCooldown = 10;
               this.spin = 0;
               return;
            case 3:
               lockHeading = 0;
               shotCooldown = 10;
               this.spin = 0;
               return;
            case 4:
               lockHeading = 128;
               shotCooldown = 10;
               this.spin = 0;
               return;
            default:
               this.lastTarget = previousTarget;
            }
         }
      }

   }

   final void setFocus(int slot, boolean hold) {
      // Slot -1 releases control and clears every focus timer.
      this.slotIndex = slot;
      if(slot == -1) {
         this.setActive(false);
         this.cooldown = 0;
         this.pendingFocus = -1;
         this.focusSlot = -1;
         this.focusTimer = 0;
         this.holdTimer = 0;
      } else {
         // Taking a slot resets that fighter to state 0 and starts a 4-tick switch cooldown. The
         // computer waits 16 - 4 * pairSeeds[1] ticks more, for example 8 more when pairSeeds[1]
         // is 2.
         this.slots[slot].state = 0;
         this.cooldown = 4;
         if(this.isComputer) {
            this.cooldown += 16 - (TournamentScreen.pairSeeds[1] << 2);
         }
      }

      // A held focus replaces the cooldown with 20 ticks and keeps the slot in focusSlot until
      // holdTimer runs out.
      if(hold) {
         this.holdTimer = 20;
         this.cooldown = 20;
         this.focusSlot = slot;
         this.pendingFocus = -1;
      } else {
         this.holdTimer = 0;
         this.pendingFocus = -1;
         this.focusSlot = -1;
         this.focusTimer = 0;
      }
   }

   final void tickAll() {
      for(int i = 0; i < 7; ++i) {
         this.slots[i].tick();
      }

   }

   final void updateTargets() {
      for(int i = 0; i < 7; ++i) {
         this.slots[i].updateTarget();
      }

   }

   final int findTarget() {
      int result = -1;
      // Searches only in phase 5, with action key 6 or 7 (or 8 or 9 while not moving), and only
      // when no focus is held.
      if(Match.phaseState == 5 && (actionKey == 6 || actionKey == 7 || !this.moving && (actionKey == 8 || actionKey == 9)) && this.focusSlot == -1) {
         int heading = lockHeading != -1?lockHeading:this.defaultHeading;
         // Starts from a maximum range in the timing table and keeps the nearest state-1 fighter
         // whose target heading is within 32 of the wanted one. Heading 0 accepts 240 but not 40,
         // and equal ranges go to the later slot.
         int bestRange = Fighter.timingTable[9][7];

         for(int i = 0; i < 7; ++i) {
            if(this.slots[i].state == 1 && bestRange >= this.slots[i].targetRange) {
               int diff = this.slots[i].targetHeading - heading & 255;
               if(diff >= 224 || diff <= 32) {
                  bestRange = this.slots[i].targetRange;
                  result = i;
               }
            }
         }
      }

      return result;
   }

   final void update() {
      if(this.cooldown > 0) {
         --this.cooldown;
      }

      // Pending keys are dropped when Match.moving is set, and also while the match is neither
      // ready nor settled, so those presses never reach a fighter.
      if(Match.moving) {
         Match.moving = false;
         dirKey = -123456;
         actionKey = -123456;
      }

      if(!Match.ready && !Match.settled) {
         actionKey = -123456;
         dirKey = -123456;
      }

      if(this.moving && !Match.active) {
         ++this.idleTicks;
      }

      if(this.delayTicks > 0) {
         --this.delayTicks;
      }

      // When the hold runs out, the focus fighter's current heading is saved for setActive to
      // restore.
      if(this.holdTimer > 0) {
         --this.holdTimer;
         if(this.holdTimer == 0) {
            this.pendingFocus = this.slots[this.focusSlot].heading;
         }
      }

      if(!this.isComputer) {
         // The human side calls findAlly from the controlled fighter's heading only while moving
         // in phase 5 with that fighter below state 11; otherwise nextSlot is cleared.
         if(this.moving && Match.phaseState == 5 && this.slots[this.slotIndex].state < 11) {
            this.slots[this.slotIndex].findAlly(true, false, this.slots[this.slotIndex].heading, -1);
         } else {
            this.nextSlot = -1;
         }

         if(dirKey != -123456 || actionKey != -123456) {
            if(this.slotIndex != -1 && Match.curveTimer <= 0 && Match.boostTimer <= 0) {
               // Keys reach the controlled fighter only while no curve or boost timer runs. They
               // stay pending afterwards until a later update clears them.
               this.slots[this.slotIndex].handleInput(dirKey, actionKey);
            }

            // while the curve or boost timer runs, a direction key goes to the timer instead and is
            // consumed; the action key stays pending
            if(dirKey != -123456 && (Match.curveTimer > 0 || Match.boostTimer > 0)) {
               Fighter.steerKick(dirKey);
               dirKey = -123456;
            }
         }
      }

      // This reduces to: a computer side with a controlled fighter that is in play or below state
      // 11 runs that fighter's attack logic.
      if((Match.isPlaying() || this.slotIndex == -1 || this.slotIndex != -1 && this.slots[this.slotIndex].state < 11) && this.isComputer && this.slotIndex != -1) {
         this.slots[this.slotIndex].updateAttackState();
      }

      boolean canSwitch = true;
      if(Match.phaseState == 8) {
         this.slotIndex = -1;
         canSwitch = false;
      }

      if(this.slotIndex != -1) {
         short current = this.slots[this.slotIndex].state;
         // Switching is blocked while the controlled fighter is at state 1 or at 11 and above,
         // during a cooldown, or outside phase 5. So the turn handoff below runs only when
         // slotIndex is -1.
         if(current != 0 && current >= 11 || this.cooldown != 0 || current == 1 || Match.phaseState != 5) {
            canSwitch = false;
         }
      }

      // Outside phase 5, the side whose turn it is takes Match.nextState as its fighter.
      if(canSwitch && Match.phaseState != 5 && Match.turnIndex == this.groupId) {
         this.setFocus(Match.nextState, false);
      }

      // Automatic switching runs only while not moving and with no held focus; when the match is
      // not playing, control is just released.
      if(canSwitch && !this.moving && this.holdTimer == 0) {
         if(!Match.isPlaying()) {
            this.slotIndex = -1;
         } else if(Match.ready || Match.settled && Match.turnIndex == this.groupId) {
            int bestScore = -1;
            int best;
            if((best = this.findTarget()) == -1) {
               // pick the nearest free fighter, favouring those facing the wanted direction
               for(int i = 0; i < 7; ++i) {
                  // A fighter at state 11 or above is taken at once, overriding any score found so
                  // far.
                  if(this.slots[i].state >= 11) {
                     best = i;
                     break;
                  }

                  if(this.slots[i].state == 0 && this.slots[i].cooldown == 0) {
                     int score;
                     // Lower scores win. Fighters closer than 6400 score 1; others score their
                     // targetRange, and the current fighter gets 5 off (not below 0) so it keeps
                     // control on near-ties.
                     if(this.slots[i].targetDist < 6400) {
                        score = 1;
                     } else {
                        score = this.slots[i].targetRange;
                        if(i == this.slotIndex) {
                           score -= 5;
                           if(score < 0) {
                              score = 0;
                           }
                        }
                     }

                     // For a human with a locked heading, a fighter within 32 of it is halved
                     // twice and one within 64 halved once, so a score of 40 becomes 10 or 20.
                     if(lockHeading != -1 && !this.isComputer) {
                        int diff = this.slots[i].targetHeading - lockHeading + 256 & 255;
                        if(diff >= 224 || diff <= 32) {
                           score /= 2;
                        }

                        if(diff >= 192 || diff <= 64) {
                           score /= 2;
                        }
                     }

                     // flip is 128 when the ball angle lies strictly between 64 and 192 and the
                     // side's default heading is 0, or lies outside that range and the default is
                     // 128. Fighters aligned with the ball angle plus flip then get the same
                     // halving.
                     int flip = 0;
                     if(Ball.angle > 64 && Ball.angle < 192) {
                        if(this.defaultHeading == 0) {
                           flip = 128;
                        }
                     } else if(this.defaultHeading == 128) {
                        flip = 128;
                     }

                     int ballDiff = this.slots[i].targetHeading - Ball.angle + 256 - flip & 255;
                     if(ballDiff >= 224 || ballDiff <= 32) {
                        score /= 2;
                     }

                     if(ballDiff >= 192 || ballDiff <= 64) {
                        score /= 2;
                     }

                     // A later fighter replaces the best only if it scores below 90% of the best:
                     // against 100 it needs under 90, so an earlier fighter with a close score
                     // keeps its place.
                     if(bestScore == -1 || score < bestScore * 9 / 10) {
                        best = i;
                        bestScore = score;
                     }
                  }
               }
            }

            // On a switch the new fighter is reset and focused. A computer side hides labels for a
            // tick; a human side's previous fighter gets startCooldown(10, false).
            if(best != this.slotIndex && best != -1) {
               this.slots[best].reset();
               int previous = this.slotIndex;
               this.setFocus(best, false);
               if(previous != -1) {
                  if(this.isComputer) {
                     this.delayTicks = 1;
                  } else {
                     this.slots[previous].startCooldown(10, false);
                  }
               }

               // A human's locked heading passes to the new fighter, and moveSprite runs when the
               // side is moving.
               if(lockHeading != -1 && !this.isComputer) {
                  this.slots[best].setHeading(lockHeading);
                  if(this.moving) {
                     this.slots[best].moveSprite();
                  }
               }
            }
         }
      }

      for(int i = 0; i < 7; ++i) {
         // While some fighter's slot equals focusSlot, delayTicks is held at 1, so labels stay
         // hidden during a held focus.
         if(this.focusSlot != -1 && this.focusSlot == this.slots[i].slot) {
            this.delayTicks = 1;
         }

         // The controlled fighter uses updateMovement unless the match is finishing, has ended, is
         // in phase 8, or is in a conversion that is not this side's turn. In those cases, and for
         // every other fighter, think runs.
         if(i == this.slotIndex) {
            if(!Match.finishing && !Match.ended && Match.phaseState != 8 && (!Match.isConversion() || this.groupId == Match.turnIndex)) {
               this.slots[i].updateMovement();
            } else {
               this.slots[i].think();
            }
         } else {
            this.slots[i].think();
         }
      }
   }

   public final void render() {
      if(this.delayTicks <= 0 && !Match.active) {
         this.drawSlot(this.slotIndex, true);
         // The next-slot label is drawn only on even tickCount values, so it blinks, and only for
         // a human side outside phase 2.
         if((Match.tickCount & 1) == 0 && !this.isComputer && Match.phaseState != 2) {
            this.drawSlot(this.nextSlot, false);
         }

      }
   }

   private void drawSlot(int slot, boolean current) {
      if(slot != -1) {
         Fighter fighter = this.slots[slot];
         // Position is scaled and shifted right by 8 like the other sprites, then offset by
         // scaleUp(-2) and scaleUp(-20) to place the label.
         int x = (MathTables.scaleUp(fighter.posX) >> 8) - Camera.camX + MathTables.scaleUp(-2);
         int y = (MathTables.scaleUp(fighter.posY) >> 8) - Camera.camY + MathTables.scaleUp(-20);
         GameEngine engine;
         (engine = GameEngine.getInstance()).setFontBank(MathTables.tinyFont);
         // The text is string 75 plus the fighter's slot, raised by half of how far the font
         // height exceeds 6; a 10-pixel font, for example, moves it up 2 pixels.
         engine.drawStringAt(x, y - (engine.getFontHeight() - 6 >> 1), GameEngine.getInstance().getString(75 + fighter.slot));
      }

   }

   public final void markCaptured() {
      // Slots 4 to 6 get state 9; markRetreat below gives the same three state 10 with all four
      // timers at 5.
      this.slots[4].state = 9;
      this.slots[5].state = 9;
      this.slots[6].state = 9;
   }

   public final void markRetreat() {
      for(int i = 4; i < 6; ++i) {
         this.slots[i].cooldown = 5;
         this.slots[i].moveDelay = 5;
         this.slots[i].stateTimer = 5;
         this.slots[i].pauseTimer = 5;
         this.slots[i].state = 10;
      }

      this.slots[6].cooldown = 5;
      this.slots[6].moveDelay = 5;
      this.slots[6].stateTimer = 5;
      this.slots[6].pauseTimer = 5;
      this.slots[6].state = 10;
   }

   public final void reset() {
      // Every fighter's moveDelay goes back to 10, replacing any value set by setSpeedLevel;
      // setActive(false) also clears the partner's focus state.
      for(int i = 0; i < 7; ++i) {
         this.slots[i].cooldown = 0;
         this.slots[i].moveDelay = 10;
      }

      this.paused = false;
      this.setActive(false);
      this.idleTicks = 0;
      this.nextSlot = -1;
      this.spin = 0;
      this.state = 0;
   }

   public final int getSkillTotal() {
      // Sums columns 1 to 3 of this side's row in TournamentScreen.digit1; column 0 is left out.
      return TournamentScreen.digit1[this.groupId][3] + TournamentScreen.digit1[this.groupId][1] + TournamentScreen.digit1[this.groupId][2];
   }
}
